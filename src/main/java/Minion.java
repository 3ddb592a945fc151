/**
 * Runs a simple enemy whose variant (0, 1, 2 or 4) picks both its frame table and its behaviour,
 * while update is Actor's own. refreshPose indexes the variant's table by action attrs[3], then by
 * pose * 4 + facing attrs[14], with the pose taken from prevState in action 5 and 0 otherwise;
 * variant 0, action 1, facing 2 gives idleFrames[1][2], frame 4. Variants 0 and 2 wait out
 * restTimer, walk their facing until the animation goes idle, then turn to a random one of 4 or 2
 * directions and rest 15 or 10 frames. Variant 4 swaps between actions 0 and 1 without calling
 * tryMove. Variant 1 starts no action; when attrs[0] is 3 or 4, it sets flag 16 while the player's
 * point lies in its rect and clears it otherwise.
 */
public final class Minion extends Actor {
    public static final short[][] idleFrames = {{0,0,1,2},{3,3,4,5},{3,3,1,2},{0,0,1,2},{0,0,1,2},new short[0],{6,6,6,6},new short[0],new short[0]};
	
	public static final short[][] attackFrames = {{0,0,0,0},{0,0,0,0},new short[0],{0,0,0,0},new short[0],new short[0],new short[0],new short[0]};
	
	public static final short[][] moveFrames = {{0,0,0,0},{1,1,1,1},new short[0],{0,0,0,0},{1,1,1,1},new short[0],new short[0],new short[0]};
	
	public static final short[][] deathFrames = {{0,0,1,2},{0,0,1,2},new short[0],{0,0,1,2},{0,0,1,2},new short[0],new short[0],new short[0]};
	
	 private int restTimer ;
	   private int variant;
	public Minion(int variant){
	     this.variant=variant; 
	} 
	    
	public final void initState() {
		this.stats = new short[26];
		attrs[14]=attrs[14];
                stats[2]=attrs[15];
		stats[22]=50;
		stats[23]=50;
		stats[24]=30;
		stats[25]=30;
		stats[19]=attrs[22];
		
	}
	
	public final boolean update() {
		if (super.update()) return true;
		else
		return false;
	}
	
	public final void refreshPose() {
		byte pose=0;
		switch(this.attrs[3]){
		case 5:
			pose=prevState;
			break;
		
		}
	   switch(variant){
	   case 0:
		   setAnim(idleFrames[this.attrs[3]][(pose<<2)+attrs[14]]);
		   break;
	   case 1:
	       setAnim(attackFrames[this.attrs[3]][(pose<<2)+attrs[14]]);
		    break;
	   case 2:
		  setAnim(moveFrames[this.attrs[3]][(pose<<2)+attrs[14]]);
		   break;
	   case 4:
		   setAnim(deathFrames[this.attrs[3]][(pose<<2)+attrs[14]]);
		   break;
	   }
	}
	
	public final void onIdle() {
		if(restTimer>0){
		restTimer--;
		return;
		}
		switch(variant){
		case 0:
			  setAction((short)1); 
			   break;
		case 1:
			if(this.attrs[0] == 4 || this.attrs[0] == 3){
				if(isInvincible()){
				setFlag(16);
				return;
				}
			      clearFlag(16);
			}
		   break;
		case 2:
		   setAction((short)1); 
		   break;
		case 4:
			setAction((short)1); 
		   break;
		
		
		}

	}
	
	public final void onRun() {
		switch(this.variant){
		case 0:
			this.tryMove(this.attrs[14]);
			if(this.isIdle()){
				this.setDirection((short)Collision.randomInt(4));
			    this.restTimer=15;
			   this.setAction((short)0);
			    return;
			}
			break;
		case 1:
			if(this.isIdle()){
				   this.setAction((short)0);
				    return;
				}
		   break;
			case 2:
			this.tryMove(this.attrs[14]);
			if(this.isIdle()){
				this.setDirection((short)Collision.randomInt(2));
			    this.restTimer=10;
			   this.setAction((short)0);
			    return;
			}
			break;
		case 4:
			if(this.isIdle())
				   this.setAction((short)0);
			break;
		}
	}
	

	public final boolean isInvincible() {
		short rect[] = getRect();
		if (Collision.pointInRect(GameWorld.player.attrs[8], GameWorld.player.attrs[9],rect[0],rect[1],rect[2],rect[3])){
			
			return true;
	  }
		return false;
	}
	
	   public final byte[][] getFrameTable() {
	
		return new byte[][] { allowedAnims, new byte[0] };
	     
	   }
	
}
