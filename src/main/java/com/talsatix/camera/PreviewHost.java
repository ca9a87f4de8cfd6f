package com.talsatix.camera;

/**
 * A dialled number as the dial plan classifies it: the getter returns its
 * {@link DialPlanFactory.NumberType}, and the setter runs what the type needs before the call and
 * then completes the {@link DialPlanFactory.DialCallback}.
 */
public interface PreviewHost 
{
    public DialPlanFactory.NumberType getCallback();
    public void setCallback(DialPlanFactory.DialCallback callback);
}
