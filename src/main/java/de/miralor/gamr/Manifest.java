package de.miralor.gamr;

public final class Manifest {
    public static final class permission {
        /**
         * Permission name prefixed with the app package, which keeps it unique to this app.
         */
        public static final String C2D_MESSAGE = "de.miralor.gamr.permission.C2D_MESSAGE";
    }
}
