package com.talsatix.command;

import android.content.Context;
import android.content.Intent;

import com.talsatix.KandyApplication;
import com.talsatix.log.LogManager;
import com.tortanor.ui.BaseHeaderActivity;
import com.tortanor.ui.SplashActivity;

public final class RestartApplicationCommand extends Command {

  @Override
  public final void execute() {
    LogManager.logger.debug("Configuration, RestartApplicationCommand:execute() - RESTART APP") ;
    // The exit runs here, before the new start; its flag would close the new splash at once.
    KandyApplication.getInstance().exitApplication();
    BaseHeaderActivity.shouldExitApplication = false;
    Context ctx = KandyApplication.getInstance().getAppContext();
    Intent intent = new Intent(ctx, SplashActivity.class);
    // NEW_TASK is needed because the start uses the application context, not an Activity.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    ctx.startActivity(intent);
  }
}
