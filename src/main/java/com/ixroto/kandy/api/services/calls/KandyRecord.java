/*
 * Class with no fields or methods beyond those of Object.
 */
package com.ixroto.kandy.api.services.calls;

public class KandyRecord {

}
