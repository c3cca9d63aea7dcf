/*
 * Runs a file conversion either in the current VM or in a child Java process, falling back to the
 * current VM when the child fails. convert chooses the path from useSeparateProcess; the child
 * path builds a command line in createProcess that launches this class's main with the concrete
 * subclass name, source, destination and optional settings. main rebuilds the subclass by
 * reflection and calls doConvert with inSeparateProcess true. Either way, the result counts as
 * valid only if the destination exists and is non-empty.
 */
package com.t4l.io;

import com.t4l.OSTricks;
import com.t4l.error.ErrorManager;
import com.t4l.prefs.PreferenceManager;
import com.t4l.swing.TaskDescription;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Vector;

/**
 * an abstract class for writing file converters. The conversion may be done in a separate java
 * process, so that if that process goes awry the conversion can be retried in the current process.
 * Subclasses implement the doConvert method.
 */
public abstract class FileConverter extends AbstractFileConverter {

  /**
   * Strips one pair of surrounding quotes and makes sure the list ends with the platform path
   * separator, e.g. on Unix "\"a.jar:b.jar\"" becomes "a.jar:b.jar:".
   */
  private static String formatPathList(String pathList)
  {
    if (pathList.startsWith("\"") && pathList.endsWith("\"")) {
      pathList = pathList.substring(1, pathList.length() - 1);
    }

    if (!pathList.endsWith(File.pathSeparator))
      pathList += File.pathSeparator;

    return pathList;
  }

  /**
   * main is for when an instance of the class is executed in a separate process
   */
  public static void main(String args[])
  {
    // Arguments follow the order createProcess writes after the main class name: converter class,
    // source path, destination path, then optional settings.
    if (OSTricks.usingMac) {
      // on Mac, the separate process runs without graphics.
      System.setProperty("java.awt.headless", "true");
    }

    try {
      TaskDescription taskDescription = new TaskDescription();
      // Each property change of the task description is printed to standard output as a line
      // starting with TASK_CHANGE, followed by the property name and the new value.
      taskDescription.addPropertyChangeListener(new PropertyChangeListener() {

        public void propertyChange(PropertyChangeEvent evt) {
          System.out.println(AbstractFileConverter.TASK_CHANGE + " " + evt.getPropertyName() + " " + evt.getNewValue());

        }

      });
      Class theClass = Class.forName(args[0]);
      File sourceFile = new File(args[1]);
      File destFile = new File(args[2]);
      String arg = args.length >= 4 ? args[3] : null;
      // newInstance needs the subclass to have an accessible no-argument constructor; otherwise
      // the catch below exits with status 1.
      FileConverter converter = (FileConverter) theClass.newInstance();
      StringBuffer sb = new StringBuffer();
      sb.append(converter.getClass().getName() + ".doConvert(");
      sb.append(sourceFile.getAbsolutePath() + ", ");
      sb.append(destFile.getAbsolutePath() + ", ");
      sb.append(arg + ", taskDescription )");
      System.out.println("invoking " + sb);
      converter.doConvert(sourceFile, destFile, arg, taskDescription, true);
      // The exit status signals the outcome: 0 after doConvert returns, 1 after any exception.
      System.exit(0);
    } catch (Exception e) {
      e.printStackTrace();
      System.exit(1);
    }
  }

  /**
   * Falls back to false when no roaming preferences exist; otherwise the preference defaults to
   * true.
   */
  protected boolean useSeparateProcess = PreferenceManager.roaming == null
          ? false
          : PreferenceManager.roaming.getBoolean("fileConversion.useSeparateProcess", true);

  public void convert(
          File sourceFile,
          File destFile,
          String settings,
          TaskDescription taskDescription)
          {

    if (taskDescription == null)
      taskDescription = new TaskDescription();

    if (!useSeparateProcess()) {
      doConvert(sourceFile, destFile, settings, taskDescription, false);
    } else {

      // Launch failures come back as RuntimeException because doConvertInSeparateProcess wraps the
      // IOException, so they reach the in-process retry below, as does a missing or empty output.
      try {
        doConvertInSeparateProcess(sourceFile, destFile, settings, taskDescription);
        if (!destFile.exists())
          throw new RuntimeException("FileConverter: the separate process failed to produce a valid file.");
        else if (destFile.length() == 0)
          throw new RuntimeException("FileConverter: the separate process failed to produce a valid file.");
      } catch (RuntimeException e3) {
        ErrorManager.println(e3);

        // if this did not work out, try outside of a separate process.
        doConvert(
                sourceFile,
                destFile,
                settings,
                taskDescription,
                false);
      }

    }

    // This final check applies to both paths; an absent or zero-length destination ends in a
    // RuntimeException with no message.
    if (!destFile.exists())
      throw new RuntimeException();
    else if (destFile.length() == 0)
      throw new RuntimeException();

  }

  private String getJavaExecutablePath() {
    // The first candidate is "java" inside the boot library directory. On Windows it is returned
    // even if it does not exist.
    String s = System.getProperty("sun.boot.library.path") + File.separator + "java";
    File file = new File(s);
    if (!file.exists() && !OSTricks.usingWindows) {
      // Otherwise it steps to the parent of that directory, keeping the trailing separator, and
      // appends Home/bin/java; e.g. "/X/Libraries" becomes "/X/Home/bin/java".
      s = System.getProperty("sun.boot.library.path");
      s = s.substring(0, s.lastIndexOf(File.separator) + 1);
      s += "Home" + File.separator + "bin" + File.separator + "java";
      file = new File(s);
      if (file.exists())
        return s;

      System.err.println("sun.boot.library.path = " + System.getProperty("sun.boot.library.path"));

      throw new RuntimeException("could not identify java executable");
    } else
      return s;
  }

  private Process createProcess(File sourceFile, File destFile, String settings) throws IOException {

    String javaExecutablePath = getJavaExecutablePath();

    String classPath = formatPathList(System.getProperty("java.class.path"));

    String libraryPath = formatPathList(System.getProperty("java.library.path"));

    String securityPolicy = System.getProperty("java.security.policy");

    List<String> commands = new Vector<String>();
    commands.add(javaExecutablePath);
    commands.add("-classpath");
    commands.add(classPath);

    commands.add("-Djava.library.path=" + libraryPath);

    // on Mac, match the data model (32 or 64bit) of the current VM.
    if (OSTricks.usingMac) {
      // The data-model flag is added only when the property reads exactly "32" or "64".
      if ("32".equals(System.getProperty("sun.arch.data.model")))
        commands.add("-d32");
      else if ("64".equals(System.getProperty("sun.arch.data.model")))
        commands.add("-d64");
    }

    if (securityPolicy != null)
      commands.add("-Djava.security.policy=" + securityPolicy);

    // The child starts in FileConverter.main, which receives the concrete subclass name as its
    // first argument.
    commands.add(FileConverter.class.getName());
    commands.add(this.getClass().getName());

    commands.add(sourceFile.getAbsolutePath());
    commands.add(destFile.getAbsolutePath());

    // Settings are omitted when null, and main then sees only three arguments and passes null.
    if (settings != null)
      commands.add(settings);

    System.out.println("Executing: " + commands);

    Process process = Runtime.getRuntime().exec(
            commands.toArray(new String[commands.size()]));

    return process;
  }

  /**
   * does the actual conversion; implemented by subclasses.
   *
   * @param inSeparateProcess true if we are running in a separate VM; false otherwise
   */
  protected abstract void doConvert(
          File sourceFile,
          File destFile,
          String settings,
          TaskDescription taskDescription,
          boolean inSeparateProcess);

  private void doConvertInSeparateProcess(File sourceFile, File destFile, String settings, TaskDescription taskDescription) {

    Process process;
    try {
      process = createProcess(sourceFile, destFile, settings);
    } catch (IOException e) {
      RuntimeException runtimeException = new RuntimeException();
      runtimeException.initCause(e);
      throw runtimeException;
    }

    // The task description is bound before waiting, so the child's progress can reach it while the
    // process runs.
    bindProcessToTaskDescription(process, taskDescription);

    waitForProcessToFinish(process, taskDescription);
  }

  public boolean useSeparateProcess() {
    return useSeparateProcess;
  }

  @Override
  public boolean isSupportedPlatform() {
    return true;
  }

}
