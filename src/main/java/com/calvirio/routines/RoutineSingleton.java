/*
 * Holds one shared stopPosition value in an instance created lazily by getInstance, which checks
 * for null both before and inside a lock on the class. The constructor throws if an instance
 * already exists. destroyInstance drops the instance, so the next getInstance starts again with
 * stopPosition 0.
 */
package com.calvirio.routines;

public class RoutineSingleton {

    private int stopPosition;

    int getStopPosition() {
        return stopPosition;
    }

    void setStopPosition(int stopPosition) {
        this.stopPosition = stopPosition;
    }

    private static RoutineSingleton sSoleInstance;

    //private constructor.
    private RoutineSingleton() {

        //Prevent form the reflection api.
        if (sSoleInstance != null) {

            throw new RuntimeException("Use getInstance() method to get the single instance of this class.");
        }
    }

    public static RoutineSingleton getInstance() {

        if (sSoleInstance == null) { //if there is no instance available... create new one

            synchronized (RoutineSingleton.class) {

                if (sSoleInstance == null) {

                    sSoleInstance = new RoutineSingleton();
                }
            }
        }

        return sSoleInstance;
    }

    static void destroyInstance() {
        sSoleInstance = null;
    }
}
