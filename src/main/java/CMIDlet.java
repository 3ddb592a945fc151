/*
 * Serves as the MIDlet entry point. startApp creates the shared GameWorld canvas only on first
 * start and shows it, so it reuses the canvas after a pause. destroyApp calls GameWorld.shutdown
 * and clears both static references.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet{
public static GameWorld canvas;
public static CMIDlet instance;
    public CMIDlet(){     
        instance=this;
      
    }
    public final void startApp(){
       
       if(canvas==null){
           
           canvas=new GameWorld();
         
       }
     Display.getDisplay(instance).setCurrent(canvas); 
     
        
    }

    public final void pauseApp() {
        
    }

    public final void destroyApp(boolean arg0) {
        
       GameWorld.shutdown();
       
       instance=null;
       canvas=null;
       
    }

   
    }
