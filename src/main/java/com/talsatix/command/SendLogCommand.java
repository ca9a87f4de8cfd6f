/*
 * Collects logcat output into a file, then zips that file into the same directory under a name
 * built from the device model plus "-acmelog-" and the full app version.
 */
package com.talsatix.command;

import android.os.Build;

import com.talsatix.Constants;
import com.talsatix.helpers.FileHelper;
import com.talsatix.log.LogcatCollector;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SendLogCommand extends Command {

  @Override
  public final void execute() {
    LogcatCollector logCollector = new LogcatCollector();
    String filePath = logCollector.collectLogcat();

    String type = android.os.Build.MODEL;
    // Any character other than a word character, dot or hyphen becomes an underscore, e.g. model
    // "Pixel 7 Pro" becomes "Pixel_7_Pro".
    Pattern pattern = Pattern.compile("[^\\w\\.-]");
    Matcher matcher = pattern.matcher(type);
    type= matcher.replaceAll("_");
    type += "-acmelog-"+ Constants.getFullVersion();
    File fileCpy = new File(filePath);
    String zipPath = FileHelper.zipFile(filePath, fileCpy.getParent(), type );
    fileCpy.delete();
    fileCpy = new File(zipPath);
    fileCpy.delete();

  }
}
