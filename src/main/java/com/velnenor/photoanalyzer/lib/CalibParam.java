package com.velnenor.photoanalyzer.lib;

/**
 * This class is object for setting parameters to use in searchFraming.
 */
public class CalibParam {
    /** mode of composition */
    public int mode = CalibMode.QSS_CA_NORMAL;

    /** ratio of output vertical and horizontal */
    public float aspectRatio = (float)1.0;

    /** magnificationLimit output rect */
    public float magnificationLimit = (float)1.0;

    /** Constant used to indicate composition mode. */
    public static class CalibMode {
        /**
         * Mode values run 0 to 4. By default mode is QSS_CA_NORMAL (4), and aspectRatio and
         * magnificationLimit are 1.0.
         */
        public static final int QSS_CA_THIRDS = 0;
        public static final int QSS_CA_CONTRAST = 1;
        public static final int QSS_CA_CONTRAST_DIAGONAL = 2;
        public static final int QSS_CA_HINOMARU = 3;
        public static final int QSS_CA_NORMAL = 4;
        /**
         * One past the last mode, so it equals the number of modes.
         */
        public static final int QSS_CA_MAX = 5;
    }

    /**
     * Get the mode of composition.
     * @return the mode of composition.
     */
    public int getMode() {
      // The getters return the public fields without checking them, and callers can assign any
      // value directly.
      return mode;
    }

    /**
     * Get the ratio of output vertical and horizontal.
     * @return the ratio of output vertical and horizontal.
     */
    public float getAspectRatio() {
      return aspectRatio;
    }

    /**
     * Get the magnificationLimit output rect
     * @return the magnificationLimit output rect
     */
    public float getMagnificationLimit() {
      return magnificationLimit;
    }
  }
