/*
 * Holds the MlKitContext given at construction and the ML Kit model directory names for custom,
 * base and translate models.
 */
package pelbero.mlmodel;

import com.google.android.gms.common.internal.GmsLogger;

import com.google.mlkit.common.sdkinternal.MlKitContext;

public class ModelFileHelper {
   /**
    * Each name fills the same pattern, differing only in its middle segment.
    */
   public static final String CUSTOM_MODELS_DIR = String.format("com.google.mlkit.%s.models", "custom");
   static final String BASE_MODELS_DIR = String.format("com.google.mlkit.%s.models", "base");
   public static final String TRANSLATE_MODELS_DIR = String.format("com.google.mlkit.%s.models", "translate");
   private static final GmsLogger logger = new GmsLogger("ModelFileHelper", "");
   private final MlKitContext store;

   public ModelFileHelper(MlKitContext store) {
      this.store = store;
   }
}
