/*
 * Holds one public static integer resource identifier that any code can read or reassign.
 */
package app.resource;

public abstract class ResourceIds {
    public static int resourceId = 2130904063;
}
