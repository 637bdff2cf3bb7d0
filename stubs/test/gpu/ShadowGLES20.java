package gpu;

import android.opengl.GLES20;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for a device's GPU, which Robolectric does not have: glGetString(GL_EXTENSIONS)
 * reports the extensions set by the caller, none until then. Named in robolectric.properties.
 */
@Implements(GLES20.class)
public class ShadowGLES20 {

    private static String extensions = "";

    public static void setExtensions(String names) {
        extensions = names;
    }

    @Implementation
    protected static String glGetString(int name) {
        return name == GLES20.GL_EXTENSIONS ? extensions : null;
    }
}
