package com.talsatix.camera;

import java.util.HashSet;

/**
 * 
 * This listener is for getting the routing state
 */
public interface AudioRouteListener
{
    /**
     * Audio route changed.
     * 
     * @param audioRoute the new audio route
     */
    void onActiveAudioRouteChanged(AudioOutput audioRoute);
    
    /**
     * Audio routes changed.
     * 
     * @param availableAudioRoutes the new available audio routes
     */
    void onAvailableAudioRoutesChanged(HashSet<AudioOutput> availableAudioRoutes);
}
