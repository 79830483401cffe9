/*
 * Loads a part-based animated sprite from a binary resource and draws it. load reads big-endian
 * shorts: source rectangles, then frames made of parts, then animations stored as run-length pairs
 * that it expands into one frame id per frame step. drawParts looks up sequences[animId][frame]
 * and draws each part of that frame through DrawUtil with its transform and offset. advanceAnim,
 * nextFrame and isAnimDone move the frame position inherited from Sprite through the current
 * sequence.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AnimSprite extends Sprite
{ 
    private int frameId;
	
	/**
	 * Per animation, the expanded list of frame ids, indexed by the frame position.
	 */
	public short sequences[][];
	/**
	 * Four values per rectangle in file order; 2 and 3 are passed to DrawUtil before 1 and 0, and
	 * 0 and 1 also shift transformed parts.
	 */
	public short rects[][];
	/**
	 * Per frame, its parts as rectangle index, transform, x offset and y offset.
	 */
	public short frameParts2[][][];
	
 
	private int partIndex2;
	private int drawX;
	private int drawY;
 
	private byte partFlags;
	private AnimSprite(Image img, short[][] ratcs, short[][][] frpts, short[][] sequeces){
		super(img);
	 	rects = ratcs;
		frameParts2 = frpts;
		sequences = sequeces;
		type = 9;
	}

	public final void applyData(byte[] data){
	}
	
	public final void clearState(){ 
	}

	public final boolean isVisible(){
		if(!hidden) {
			return true;
		}
		return false;
	}

	public static AnimSprite load(String img){ 
		AnimSprite mm = null;
	 
		try{ 
			DataInputStream ds = new DataInputStream(KeyInput.getInstance().getClass().getResourceAsStream(img+".hy"));
		 
	  		short rectCt;
			short[][] rects = new short[rectCt = ds.readShort()][4];
			for(int i=0;i<rectCt;i++){
				for(int j=0;j<4;j++){
					rects[i][j] = ds.readShort();
				}
			}
		 
	 		short frameCt;
			short[][][] frameParts = new short[frameCt = ds.readShort()][][];
	
			for(int i=0;i<frameParts.length;i++){
				short partCt;
				frameParts[i] = new short[partCt = ds.readShort()][4];
				for(int j=0;j<partCt;j++)
					for(int k=0; k<4; k++)
						frameParts[i][j][k] = ds.readShort();
			}
		 
	 		short animCt;
			short[][] aniz = new short[animCt = ds.readShort()][];
			int aniLen;
			for(int i=0;i<animCt;i++) {
				// first half holds repeat counts, second half the frame ids
				short[] animData = new short[aniLen = ds.readShort()];
				int sum = 0;
				for(int j = 0; j < aniLen; j++) {
					animData[j] = ds.readShort();
					if(j < (aniLen>>1)) 
						sum += animData[j];
				}
				// Example: aniLen 4 with {2,1,5,7} gives sum 3 and the sequence {5,5,7}. For an
				// odd aniLen, the last value is read but not used.
				aniz[i] = new short[sum];
				int idx = 0;
				for(int j = 0; j < (aniLen>>1); j++) {
					for( int k = 0; k< animData[j]; k++) {
                        aniz[i][idx++] = animData[(aniLen>>1) + j];
					}
				}
			}
			 
			ds.close();
			
	 
			Image imag = ImageTools.loadImage(img);	
			mm = new AnimSprite(imag, rects, frameParts, aniz);
		 
		}catch (IOException ioexception){ 
		}
		
		return mm;
	}
  
    public final void drawParts(Graphics g) {
		if(hidden) {
			return ;
        } 
        // This needs frame to be below the length of the current sequence, or the lookup throws.
        frameId = sequences[animId][frame];
        for(int i=0;i<frameParts2[frameId].length;i++){
            partIndex2 = frameParts2[frameId][i][0];
 
		    drawX= x + frameParts2[frameId][i][2];
		    drawY = y + frameParts2[frameId][i][3];
		 
		    // For transforms above 3, x moves left by rect[0] unless the 2 bit is set, and y moves
		    // up by rect[1] when the 1 bit is set. For lower transforms, the 1 bit shifts x by
		    // rect[1] and the 2 bit shifts y by rect[0].
		    if(frameParts2[frameId][i][1] > 3) {
		        drawX -= rects[partIndex2][0];
		        if((frameParts2[frameId][i][1]&2)!=0) {
		            drawX += rects[partIndex2][0];
                }
                if((frameParts2[frameId][i][1]&1)!=0) {
                    drawY -= rects[partIndex2][1];
                }
		    }else {
                 if((frameParts2[frameId][i][1]&1)!=0) {
    		        drawX -= rects[partIndex2][1];
                 }
                 if((frameParts2[frameId][i][1]&2)!=0) {
                        drawY -= rects[partIndex2][0];
                }
		    }
		    DrawUtil.drawTransformed(g, sheet,
                rects[partIndex2][2], rects[partIndex2][3], rects[partIndex2][1], rects[partIndex2][0],
                frameParts2[frameId][i][1],
                drawX, drawY);
		 
		}
    
    }
 
	
	public final int frameCountOf(int anim){
	    return sequences[anim].length;
	} 
    /**
     * animTick counts calls until it reaches frameSpeed. If frame is past the end of the sequence,
     * for example after switching to a shorter animation, the frame advances at once and nextFrame
     * wraps it to 0.
     */
    public final void advanceAnim(){
        animTick++;
        if(frame >= sequences[animId].length){
            animTick = frameSpeed;
        }
        if(animTick >= frameSpeed){
            animTick = 0;
            nextFrame();
        }
    }
    public final boolean isAnimDone(){
        // True on the last index and on any position beyond it.
        if(frame >= sequences[animId].length - 1){
            return true;
        }else{
            return false;
        }
    }
	public final void nextFrame(){
	    frame = (++frame) >= sequences[animId].length ? 0 : frame;
    }
    
	/**
	 * After this call, the drawing and animation methods fail because the tables are null.
	 */
	public final void release(){
		rects = null;
		frameParts2 = null;
		sequences = null;
		sheet = null;
	}
 
    public final void paintPart(Graphics g, int frames, int drawX, int drawY, int trans){
        DrawUtil.drawTransformedClipped(g, sheet, 
			rects[frames][2], rects[frames][3], rects[frames][1], rects[frames][0],
			trans,
			drawX, drawY);
    }
    
    /**
     * Here animId indexes frameParts2 directly, so it selects a frame, not an animation. The
     * offsets are the same as in drawParts, but the draw is clipped.
     */
    public final void drawPartsAt(Graphics g, int animId, int tx, int ty){

    	for(int i=0;i<frameParts2[animId].length;i++){
    		drawX = tx + frameParts2[animId][i][2];
    		drawY = ty + frameParts2[animId][i][3];
	    	partFlags = (byte) frameParts2[animId][i][1];
	    	partIndex2 = frameParts2[animId][i][0];
		    if(partFlags > 3) {
		        drawX -= rects[partIndex2][0];
		        if((partFlags&2)!=0) {
		            drawX += rects[partIndex2][0];
                }
                if((partFlags&1)!=0) {
                    drawY -= rects[partIndex2][1];
                }
		    }else {
                 if((partFlags&1)!=0) {
    		        drawX -= rects[partIndex2][1];
                 }
                 if((partFlags&2)!=0) {
                        drawY -= rects[partIndex2][0];
                }
		    }
		    
		    DrawUtil.drawTransformedClipped(
		    	g, sheet,
		        rects[partIndex2][2], rects[partIndex2][3], rects[partIndex2][1], rects[partIndex2][0],
		        partFlags,
		        drawX, drawY);
    	}
    
    }   
}
