/*
 * Application class that only runs BDGameApplication's startup and adds nothing of its own.
 */
package com.calvotro.game;

import com.baidu.gamesdk.BDGameApplication;

public class GameApplication extends BDGameApplication {//{{{

	@Override

  public void onCreate() {

      super.onCreate();

  }

}//}}}
