/*
 * Callback that answers, for each firmware component, one of three actions: continue, terminate or
 * skip.
 */
package com.honeywell.UpdateService;

import pelbero.firmware.FirmwareExtractor;

public interface FirmwareActionController {
    enum ActionResult {
        ACTION_CONTINUE,
        ACTION_TERMINATE,
        ACTION_SKIP
    }

    ActionResult getAction(FirmwareExtractor.FirmwareComponent component);
}
