package com.hp.lpp;

/**
 * R.java in android represents all resources files in different variables.
 * For example, this class contains all strings used in your resources file.
 */
public final class R {

    /**
     * string class in R.java.
     */
    public static final class string {

        /**
         * String App Name.
         */
        public static int app_name = 2131558429;

        /**
         * private constructor of String class.
         */
        private string() {
        }
    }

    /**
     * R constructor.
     */
    private R() {
    }
}
