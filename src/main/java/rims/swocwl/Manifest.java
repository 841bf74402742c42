/*
 * Holds the app's custom permission names as string constants for code to reference.
 */
package rims.swocwl;

public final class Manifest {

    public static final class permission {
        public static final String C2D_MESSAGE = "rims.swocwl.permission.C2D_MESSAGE";
        public static final String MAPS_RECEIVE = "rims.swocwl.permission.MAPS_RECEIVE";
    }
}
