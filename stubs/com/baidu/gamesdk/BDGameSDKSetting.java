// Stand-in for the game SDK's settings: only the screen orientation is used here.
package com.baidu.gamesdk;

public class BDGameSDKSetting {//{{{

	public enum Orientation { LANDSCAPE, PORTRAIT }

}//}}}
