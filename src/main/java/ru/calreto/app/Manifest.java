/*
 * Holds the app's custom C2D_MESSAGE permission name as a string constant.
 */
package ru.calreto.app;

@SuppressWarnings("UnusedDeclaration")
public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE="ru.calreto.app.permission.C2D_MESSAGE";
    }
}
