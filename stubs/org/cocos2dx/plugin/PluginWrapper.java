// Stand-in for the Cocos2d-x plugin bridge: there are no plugins here, so it does nothing with what it is given.
package org.cocos2dx.plugin;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class PluginWrapper {//{{{

	public static void init(Context context) {
	}

	public static void setGLSurfaceView(GLSurfaceView value) {
	}

}//}}}
