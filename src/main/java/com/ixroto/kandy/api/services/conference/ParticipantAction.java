package com.ixroto.kandy.api.services.conference;

/**
 * This enum represents the action that could be performed with ParticipantActionParams
 *
 */
public enum ParticipantAction
{
   /**
    * Each string is the wire name. fromString matches it ignoring case; for example, "ENABLEVIDEO"
    * gives ENABLE_VIDEO.
    */
   NONE("none"),

   MUTE("mute"),

   UNMUTE("unmute"),

   ENABLE_VIDEO("enableVideo"),

   DISABLE_VIDEO("disableVideo"),

   HOLD("hold"),

   UNHOLD("unhold"),

   REMOVE("remove"),

   ROTATE_LANDSCAPE("rotateLandscape"),

   ROTATE_PORTRAIT("rotatePortrait");

  private String name;

  private ParticipantAction(String name) {
    this.name = name;
  }

  /**
   * This method returns the ParticipantAction that corresponds to the provided
   * input string, ignoring case. In case of a non-existing ParticipantAction, ParticipantAction.NONE
   * will be returned. If the provided input string equals null - the ParticipantAction.NONE
   * would be returned as well.
   *
   * @param participantAction - The String for which the mapping should be done
   * @return The ParticipantAction that corresponds to the input string
   * 
   */
  public static ParticipantAction fromString(String participantAction) {

    // Null or unknown text maps to NONE, never to null. The text "none" also gives NONE, so the
    // two cases cannot be told apart.
    if (participantAction != null) {
      for (ParticipantAction action : ParticipantAction.values()) {
        if (participantAction.equalsIgnoreCase(action.name)) {
          return action;
        }
      }
    }

    return NONE;
  }

  /**
   * This method will return the name of the ParticipantAction
   *
   * @return A String representing the name of this ParticipantAction
   * 
   */
  public final String getName() {
    return name;
  }

  @Override
  public final String toString() {
    // Returns the wire name, such as "enableVideo", not the constant name ENABLE_VIDEO.
    return getName();
  }
}
