/*
 * Creates and holds the three change watchers for the service. Each constructor registers itself
 * with the service through addObserver, so calling createControls twice adds duplicates.
 * getControls returns the live list, not a copy.
 */
package com.velnenor.photoanalyzer.service;

import java.util.ArrayList;
import java.util.List;

final class PaControlManager {
    private static final String SUB_TAG = "[PaControlManager]";

    private final PhotoAnalyzerService iService;

    private ArrayList<PaControl> iControlList = new ArrayList<PaControl>();

    PaControlManager(final PhotoAnalyzerService aService) {
        iService = aService;
    }

    void createControls() {
        iControlList.add(new PaImagesControl(iService));
        iControlList.add(new PaContactMergeControl(iService));
        iControlList.add(new PaConfigurationSettingControl(iService));
    }

    List<PaControl> getControls() {
        return iControlList;
    }
}
