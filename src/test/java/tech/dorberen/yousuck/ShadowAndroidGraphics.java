package tech.dorberen.yousuck;

import com.badlogic.gdx.backends.android.AndroidGraphics;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Robolectric has no EGL: the GL check would load EGL natives it lacks, and destroy would wait
 * for a GL thread that never draws.
 */
@Implements(value = AndroidGraphics.class, isInAndroidSdk = false)
public class ShadowAndroidGraphics {
    @Implementation
    protected boolean checkGL20() {
        return true;
    }

    @Implementation
    protected void destroy() {
    }
}
