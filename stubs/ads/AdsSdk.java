// Stand-in for the start-up of the ad networks that the app mediates besides Google's (the common
// AppInitializer starts that one): this build carries no further ad network, so there is nothing
// to start; ads load nothing and say so through the code's own failure callbacks.
package ads;

public abstract class AdsSdk {

    public static void initialize() {
    }
}
