package pelbero.reader2;

import rfid.comm.Connection;

/** What a reader handle is opened on: the mainboard, the module type and model, kept in the connection's settings. */
public class ReaderConfig {
    public enum MainboardType {
        MAINBOARD_SERIAL, MAINBOARD_ARM7, MAINBOARD_WIFI
    }

    public enum ModuleModel {
        MODOULE_M5E, MODOULE_M5E_C, MODOULE_M6E, MODOULE_R902_M1S, MODOULE_R902_M2S, MODOULE_SLR1100,
        MODOULE_SLR1200, MODOULE_SLR3000, MODOULE_SLR3100, MODOULE_SLR3200, MODOULE_SLR5100, MODOULE_SLR5200,
        MODOULE_SLR5300
    }

    public static class ReaderConfigBuilder {
        MainboardType mainboardType;
        ModuleType moduleType;
        ModuleModel moduleModel;
        boolean extraFlag;
        int extraValue;
    }

    /** The configuration the last open saved in the settings, or an empty one. */
    static ReaderConfigBuilder load(Connection store) {
        Object saved = store.getParam(ParamKey.READER_CONFIG);
        return saved instanceof ReaderConfigBuilder ? (ReaderConfigBuilder) saved : new ReaderConfigBuilder();
    }

    /** A serial module of the model the settings name for the update. */
    static ReaderConfigBuilder loadForUpdate(Connection store) {
        ReaderConfigBuilder config = new ReaderConfigBuilder();
        config.mainboardType = MainboardType.MAINBOARD_SERIAL;
        config.moduleModel = (ModuleModel) store.getParam(ParamKey.MODULE_MODEL);
        return config;
    }
}
