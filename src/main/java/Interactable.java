/**
 * Kind 0 makes update return false once checkTrigger succeeds, and every other case returns true.
 * Kind 1 acts as an area that takes over when it is not already GameWorld.activeArea and the
 * player's point enters getRect, or alwaysActive is set. It then loads the script found by
 * attrs[1] with scriptStep -1, stops party[0] with action 0 if it has flag 8, and clears key
 * input. A replaced area gets areaState -1, and this one gets flag 0x100. Only kind 1 returns a
 * frame table.
 */
public final class Interactable extends Actor {

	public int kind ;
	
	public boolean alwaysActive = false;
	public int areaState;
        
   
      public Interactable (int  kind){
    	  this.kind=kind;
      }
	

	public final boolean update() {
	   if(kind==0&&checkTrigger())
	   return false;
	  
	   if(kind==1){
		if (this != GameWorld.activeArea) {
			
			Actor player = GameWorld.player;
			short rect[] = getRect();
			if (alwaysActive
					|| Collision.pointInRect(player.attrs[8], player.attrs[9],
									rect[0],rect[1],rect[2],rect[3])) {
			
				if (GameWorld.activeArea!=null && GameWorld.activeArea != this) {
					GameWorld.activeArea.areaState = -1;
					setFlag(0x100);
				}
				GameWorld.currentScript = GameWorld.findScript(attrs[1]);
				GameWorld.activeArea = this;
                                GameWorld.scriptStep=-1;
				for (int i = 0; i < 1; i++) {
					if (GameWorld.party[i].hasFlag(8)) {
						GameWorld.party[i].setAction((short)0);
					}
				}
				KeyInput.reset();
			}
		}
        
	  }
       return true;

	}

	public final byte[][] getFrameTable() {
		if(kind==1){
		return new byte[][] { allowedAnims, new byte[0] };
		}
		else
		return null;
	}
	
	    public final void refreshPose() {
	    	
	    }
	    
	    public final void initState() {
			
	    }
  
}
