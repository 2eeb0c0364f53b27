/*
 * Runs a file browser over the device file system so the user can pick disk image files (.img or
 * .ima), then hands the display to an Emul screen. For each pick, startApp opens the file and a
 * companion path ending in ".tmp" into Emul.fc and Emul.fo at index Emul.fn. startApp polls the
 * volatile open flag while commandAction, on the UI event thread, extends currDirName and clears
 * open once a file is chosen. The Add command also sets addf, which makes startApp loop for
 * another image. showCurrDir and traverseDirectory rebuild the list for each directory, and
 * destroyApp deletes the ".tmp" files on exit.
 */
import java.io.IOException;
import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class Ms_Dos extends MIDlet implements CommandListener{
public static Command textCommand;
public static TextBox textBox;
static Display display;
public static Ms_Dos dos;
 protected void startApp(){
          
         // display is null only on the first call, so resuming after a pause does not rebuild the
         // browser or reopen files.
         if(display == null){
             display = Display.getDisplay(this);
              try{
              dir = Image.createImage("/dir.png" );
              img= Image.createImage("/img.png");
               } catch (IOException ex) { }
               Emul.fc = new FileConnection[4];
               Emul.fo = new FileConnection[4]; 
               // Listing failures are swallowed so startup still reaches the wait loop below.
               try  {showCurrDir();  }catch (SecurityException e){}
              catch (Exception e){ } 
              // Each pass handles one picked image; addf is reset here and set again only by the
              // Add command.
              do{ addf = false;
              // wait until a disk image is picked in the file browser
              while(open) try {Thread.sleep(100);} catch (InterruptedException e) {}
                try{
               Emul.fc[Emul.fn] = (FileConnection)Connector.open("file:///" + this.currDirName);
                  }catch(IOException i){}
                  try {
               // The companion file is opened read-write and created if it does not exist yet.
               Emul.fo[Emul.fn] = (FileConnection)Connector.open("file:///" + currDirName + ".tmp", Connector.READ_WRITE);
                        if(!Emul.fo[Emul.fn].exists()) Emul.fo[Emul.fn].create();
                         } catch(IOException io){}
                currDirName = "/";
                open = true;
               // Restoring addDirName keeps currDirName matching the list still on screen, so
               // browsing for the next image continues from that directory.
               if(addf)  { Emul.fn ++; currDirName = addDirName;} } while(addf);
            textCommand = new Command("Ok", Command.SCREEN, 1);
            textBox = new TextBox("Введите текст:", "",128,TextField.ANY);
            textBox.addCommand(textCommand);
            dos = this;
           // The browser's commands, paths and icons are dropped and gc is requested before the
           // Emul screen takes over.
           view = null;
            back = null;
            add = null;
            currDirName = null;
            addDirName = null;
            dir = null;
            img= null;
            System.gc();
            Display.getDisplay(this).setCurrent(new Emul());
     }
   
   }

 
Command view= new Command("Открыть", Command.ITEM, 1);
Command back = new Command("Назад", Command.STOP, 2);
Command add= new Command("Добавить", Command.STOP, 3);

public void commandAction(Command c,Displayable d) {
  if (c == view) {
            List curr = (List)d;
            String currFile = curr.getString(curr.getSelectedIndex());
            // Entries ending in "/" are directories, and ".." is the up entry; both navigate
            // instead of picking a file.
            if (currFile.endsWith(MEGA_ROOT) | currFile.equals(UP_DIRECTORY)) {
                traverseDirectory(currFile);
            } else { currDirName += currFile; open = false; 
            }
        } else if (c == back) {
            traverseDirectory(UP_DIRECTORY);
        }else if (c == add && Emul.fn < 3) { addDirName = currDirName;
        List curr = (List)d;
         String currFile = curr.getString(curr.getSelectedIndex());
        if (currFile.endsWith(MEGA_ROOT) | currFile.equals(UP_DIRECTORY))  { traverseDirectory(currFile);
            } else { currDirName += currFile; addf = true; open = false;
             }
        } else textCommand =c;
      }
  
 static Image dir;
 static Image img;
 static final String UP_DIRECTORY= "..";
 static final String MEGA_ROOT= "/";
 static final char SEP= '/';
 /**
  * This is volatile because the event thread writes it while startApp's thread polls it.
  */
 volatile boolean open = true; 
 boolean addf = false; 
 String currDirName= MEGA_ROOT;
 String addDirName;

    final void showCurrDir()
    {
        Enumeration e;
        FileConnection fc= null;
        List curr;

        try {
            // At the root the list shows the file system roots; inside a directory, ".." comes
            // first, then subdirectories and only image files.
            if (MEGA_ROOT.equals(currDirName))   {
                e= FileSystemRegistry.listRoots();
                curr= new List(currDirName, Choice.IMPLICIT);
            } else {
                fc= (FileConnection)Connector.open("file:///" + currDirName);
                e= fc.list();
                curr= new List(currDirName, Choice.IMPLICIT);
                curr.append(UP_DIRECTORY,dir);
            }
                while(e.hasMoreElements()) {
                String fileName= (String)e.nextElement();
                if (fileName.charAt(fileName.length()-1) == SEP) { curr.append(fileName,dir);
                } else {
                if(fileName.toLowerCase().endsWith(".img") | fileName.toLowerCase().endsWith(".ima")) curr.append(fileName, img);
                  curr.removeCommand(view); }}
      // Making view the select command means choosing an item calls commandAction with view.
      curr.setSelectCommand(view);
      curr.addCommand(back);
      if(Emul.fn<3 )
      curr.addCommand(add);
      curr.setCommandListener(this);
       if (fc!= null)  fc.close();
     Display.getDisplay(this).setCurrent(curr); } catch (IOException ignore) {
      // A folder that fails to list still has its connection closed.
      try {if (fc != null) fc.close();} catch (IOException x) {} }
    }

    final void traverseDirectory(String fileName)
       {
        // At the root, ".." does nothing and any other name becomes the whole path.
        if (currDirName.equals(MEGA_ROOT)) {
            if (fileName.equals(UP_DIRECTORY)) {
                return;   }
            currDirName = fileName;
        } else if (fileName.equals(UP_DIRECTORY)) {
            // The search starts before the trailing slash, so for "root1/disk/" (length 11) it
            // finds the slash at index 5 and the path becomes "root1/".
            int i = currDirName.lastIndexOf(SEP, currDirName.length() - 2);
            if (i != -1) {
                currDirName= currDirName.substring(0, i + 1);
            } else  currDirName= MEGA_ROOT;
        } else { currDirName += fileName;
        }
        showCurrDir();
    }
  
protected void pauseApp() {
       
    }

/**
 * Each of the four companion ".tmp" slots is deleted if it was opened.
 */
protected void destroyApp(boolean unconditional)  {
 for(int b = 0;b<=3;b++){  try{
if (Emul.fo[b] != null) Emul.fo[b].delete();} catch(IOException io){}
 }Emul.mem= null;
notifyDestroyed();
}
}
