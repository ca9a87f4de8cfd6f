package com.talsatix.camera;

/**
 * This class controls the Audio routes, switch the Audio route between
 * Speaker, Bluetooth, etc...
 */
public interface AudioRouteControl
{
    /**
     * Registered listeners receive both active-route and available-route changes.
     */
    public void addListener(AudioRouteListener listener);
    
    public void removeListener(AudioRouteListener listener);

    /**
     * Availability of wired headphones and Bluetooth is tracked only between startListening and
     * stopListening.
     */
    public void startListening();

    public void stopListening();

    /**
     * 
     * This method sets the active audio route
     * 
     * @param audioRouteType - the audio route types (Speaker, bluetooth, headphones,
     *            earpiece)
     */
    public void setAudioRoute(AudioOutput audioRouteType);

    /**
     * Returns the active route.
     * 
     * @return the active route
     */
    AudioOutput getActiveRoute();

    boolean isAudioRouteAvailable(AudioOutput routeType);
    
    boolean isAudioRouteActive(AudioOutput audioRouteOutput);
}
