/*
 * Wraps an external executable as a file converter by running it with the source path, destination
 * path and a settings string, then checking that a non-empty destination file was produced. The
 * constructor finds the executable, trying a "tools" subfolder first. It also records the accepted
 * input and output types in lowercase, and the getters hand out copies of these sets.
 */
package com.t4l.io;

import com.t4l.OSTricks;
import com.t4l.UserCancelledException;
import com.t4l.mac.jni.RuntimeExecutor;
import com.t4l.swing.TaskDescription;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

public class FileConverterExecutable extends AbstractFileConverter {

  /**
   * Set only through setExecutable, which rejects null, so it is non-null after construction.
   */
  File executableFile;

  /**
   * Holds lowercase types, so "PNG" and "png" collapse into one entry.
   */
  Set<String> inputTypes = new HashSet<String>();

  Set<String> outputTypes = new HashSet<String>();

  public FileConverterExecutable( String executableName, String inputTypes[], String outputTypes[] )
  throws FileNotFoundException
  {
    if ( executableName == null )
      throw new NullPointerException();
    File f = findFile( executableName );
    setExecutable( f );

    if ( inputTypes == null )
      inputTypes = new String[0];
    if ( outputTypes == null )
      outputTypes = new String[0];

    for ( int i = 0; i < inputTypes.length; i++ )
      this.inputTypes.add( inputTypes[ i ].toLowerCase() );

    for ( int i = 0; i < outputTypes.length; i++ )
      this.outputTypes.add( outputTypes[ i ].toLowerCase() );


  }

  public boolean isSupportedPlatform()
  {
    return true;
  }

  public Set<String> getInputFileTypes()
  {
    // A fresh copy is returned, so callers cannot change the stored types.
    Set<String> s = new HashSet<String>();
    s.addAll( inputTypes );
    return s;
  }

  public Set<String> getOutputFileTypes()
  {
    Set<String> s = new HashSet<String>();
    s.addAll( outputTypes );
    return s;
  }

  protected File findFile( String fileName ) throws FileNotFoundException {
    if ( fileName == null )
      throw new NullPointerException();

    File file;
    // The "tools" subfolder wins when both locations hold a file with this name.
    file = MiscFile.findFile( "tools" + File.separator + fileName, System.out, true, false, false );
    if ( file != null && file.exists() ) return file;

    file = MiscFile.findFile( fileName, System.out, true, false, false );
    if ( file != null && file.exists() )
      return file;

    throw new FileNotFoundException( fileName );
  }

  protected void setExecutable( File f )
  {
    if ( f == null )
      throw new NullPointerException();

    executableFile = f;
  }

  public void convert(
          File sourceFile,
          File destFile,
          String settings,
          TaskDescription taskDescription
  )
          throws IOException
  {
    if ( taskDescription == null )
      taskDescription = new TaskDescription();

    if ( sourceFile == null )
      throw new NullPointerException();
    if ( destFile == null )
      throw new NullPointerException();
    // A null settings value becomes "", so the executable always receives exactly three arguments.
    if ( settings == null )
      settings = "";

    // Progress runs on a fixed 0–100 scale.
    taskDescription.setMaximum( 100 );
    taskDescription.setIndeterminate( false );

    String args[] = {
            executableFile.getPath(),
            sourceFile.getAbsolutePath(),
            destFile.getAbsolutePath(),
            settings
    };

    for ( int i = 0; i < args.length; i++ )
      System.out.println( "args[" + i + "] = " + args[ i ] );

    Process process;
    if ( OSTricks.usingMac )
    {

      // On Mac the executable path goes separately from its three arguments to RuntimeExecutor.
      String command = args[ 0 ];
      String[] args2 = new String[ args.length - 1 ];
      for ( int i = 0; i < args2.length; i++ )
      {
        args2[ i ] = args[ i + 1 ];
      }
      process = RuntimeExecutor.execute( command, args2 );

    } else {

      ProcessBuilder pb = new ProcessBuilder( args );
      process = pb.start();

    }

    bindProcessToTaskDescription( process, taskDescription );

    waitForProcessToFinish( process, taskDescription );

    // Cancellation is checked before the output check, so a cancelled run raises
    // UserCancelledException even if a partial file exists.
    if ( taskDescription.isCancelled() )
      throw new UserCancelledException();

    // A missing or zero-length destination is reported as an IOException with no message.
    if ( !destFile.exists() )
      throw new IOException();
    else if ( destFile.length() == 0 ) throw new IOException();

  }
}
