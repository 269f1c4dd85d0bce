// Stand-in for the Cocos2d-x plugin bridge: it only keeps the context and the GL view it is given.
package org.cocos2dx.plugin;

import android.content.Context;
import android.opengl.GLSurfaceView;

public class PluginWrapper {//{{{

	private static Context sContext;
	private static GLSurfaceView sGLSurfaceView;

	public static void init(Context context) {
		sContext = context;
	}

	public static void setGLSurfaceView(GLSurfaceView value) {
		sGLSurfaceView = value;
	}

}//}}}
