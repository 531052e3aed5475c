/*
 * Keeps game sprites in five doubly linked layer lists, ordered by depth with x minus y of the
 * position as the key, and drives their updates, animation and drawing. Objects join a layer when
 * built (layer 1 by default) or through insertIntoLayer. updateLayer counts down delays, updates
 * each object by its state and re-sorts the layer. renderLayers draws each layer in three passes,
 * then advances every animation. The state byte picks behaviour: kart-like states hand off to
 * Kart, the particle state moves a shared particle table, and the frame-buffer state draws a wide
 * pixel buffer.
 */
import javax.microedition.lcdui.Graphics;

class GameObject
{
	/**
	 * One row per particle set, picked by animIndex[0]. particleOrigins holds the world point
	 * particles respawn from. particleStates holds 20 particles of 7 ints each: x, y, x speed, y
	 * speed, a fixed value, countdown and lifetime.
	 */
	public static int[][] particleOrigins;
	public static int[][] particleStates;
	/**
	 * Screen x at which drawFrameBuffer places the backdrop, set by updateCamera.
	 */
	public static int cameraX;
	public static int cameraOffset;
	public static Kart player;
	public static int[] frameBuffer;
	public GameObject next;
	public GameObject prev;
	public byte state;
	/**
	 * Counts updateLayer calls. -1 means the object never expires; a positive value drops by one
	 * per call, and at 0 the object is unlinked instead of updated.
	 */
	public int delay = -1;
	/**
	 * When set, sortLayer moves the object to its depth place, and renderLayers rebuilds screenPos
	 * from position while boundsDirty is true.
	 */
	public boolean depthSort = false;
	public boolean boundsDirty = true;
	public boolean visible = true;
	public int[] startPos = {0, 0, 0};
	public int[] position = new int[3];
	public int[] screenPos = new int[2];
	public int flip = 0;
	public int[] animIndex = new int[2];
	public boolean dead = false;
	public SpriteSheet actorData;
	public int mapRow = -1;
	public int palette = -1;
	public int frameSet;
	public int frame;
	public int frameTick;
	/**
	 * -1 loops forever, a positive value is the plays left, and 0 holds the last frame.
	 */
	public int loopCount;
	/**
	 * screenPos is already in screen coordinates, so the camera is not subtracted and the level
	 * freeze in advanceFrame does not apply.
	 */
	public boolean isStatic = false;
	public int layerIndex = -1;
	public boolean pinned;
	public static GameObject[] layers = new GameObject[5];
	public static GameObject playerShadow;
	public static GameObject echoSprite;
	
	/**
	 * True when a belongs after b, that is, later in drawing order. For example, a at (10,2) has
	 * key 8 and b at (3,1) has key 2, so a goes after b. If either is pinned and they share x and
	 * y, a goes after b only when a is pinned.
	 */
	private static boolean compareDepth(GameObject a, GameObject b)
	{
		int[] posA = a.position;
		int[] posB = b.position;
		if ((a.pinned || b.pinned) && posA[0] == posB[0] && posA[1] == posB[1])
		{
			return a.pinned;
		}
		if ((posA[0] - posA[1]) > (posB[0] - posB[1]))
		{
      return true;
    }
		return false;
	}

  public static final void insertIntoLayer(int layer, GameObject object)
  {
    if (object.layerIndex != -1) return;
    object.prev = null;
    object.next = null;
		object.layerIndex = layer;
    // Rebuilds the array after releaseLayers has set it to null.
    if(layers == null) layers = new GameObject[5];

    for(GameObject current = layers[layer]; current != null; current = current.next)
    {
      if (compareDepth(object, current))
			{
				if (current.next == null)
				{
					current.next = object;
					object.prev = current;
					object.next = null;
					return;
				}
      } else {
				if (current.prev != null) current.prev.next = object;
				else layers[layer] = object;
				object.prev = current.prev;
				current.prev = object;
				object.next = current;
				return;
			}
    }
    layers[layer] = object;
  }

  /**
   * Does nothing unless the object is recorded in this layer. Bridges its neighbours and makes the
   * successor the head when the object was first.
   */
  public static final void removeFromLayer(int layer, GameObject object)
  {
    if (object.layerIndex != layer) return;
    if (object.prev == null && object.next == null) layers[layer] = null;

    if (object.prev != null) object.prev.next = object.next;
		if (object.next != null) 
		{
			object.next.prev = object.prev;
			if (object.next.prev == null) layers[layer] = object.next;
		}

		object.layerIndex = -1;
  }

	/**
	 * Moves each depthSort object forward while it belongs after its successor, then back while
	 * its predecessor belongs after it. The successor is saved first, so the walk resumes from the
	 * object's old place.
	 */
	public static final void sortLayer(int layer)
  {
    for(GameObject current = layers[layer]; current != null;)
		{
			GameObject next = current.next;
			if(current.depthSort)
			{
				while(current.next != null && compareDepth(current, current.next))
				{
					swapWithNext(layer, current, current.next);
				}

				while(current.prev != null && compareDepth(current.prev, current))
				{
					swapWithNext(layer, current.prev, current);
				}
			}

			current = next;
		}		
	}

	/**
	 * next must be current.next. For example, with A,B,C,D and current B the list becomes A,C,B,D,
	 * and the head is updated when current was first.
	 */
	public static final void swapWithNext(int layer, GameObject current, GameObject next)
	{
    next.prev = current.prev;
    if( current.prev != null) current.prev.next = next;
		else layers[layer] = next;
		if( next.next != null) next.next.prev = current;
    current.next = next.next;
    next.next = current;
    current.prev = next;
	}

  /**
   * Kart-like and default states draw and advance the frame. The particle and empty states draw
   * nothing. The frame-buffer state draws only when Engine.hasBackdrop.
   */
  public final void paint(Graphics g)
  {
    if(dead) return;
    switch( state )
    {
    case SOBJ_PLAYER:
    case 2:
      renderFrame(g);
      break;
    case SOBJ_PARTICLE:
      break;
    case SOBJ_FBUFF:
      if(Engine.hasBackdrop)
      {
        updateCamera();
        drawFrameBuffer(g);
      }
      break;
    case SOBJ_EMPTY:
      break;
    default:
      renderFrame(g);
      break;
    }

  }

  /**
   * For states 1, 2, 5 and 38 the clip is set to the play area below y 42 and afterwards reset to
   * the full 176 by 208 screen. The named sprite states set the sheet palette to 0 and draw
   * without advancing the frame; only the default case advances it.
   */
  public final void paintClipped(Graphics g, int mode)
  {
    if(dead) return;
    switch(state)
    {
    case SOBJ_PLAYER:
    case 2:
		case SOBJ_CLIPPED:
		case 38:
			g.setClip(0, 42, 176, 166);
      g.clipRect(0, 42, 176, 166);
			actorData.currentPalette = 0;
			drawSprite(g);
			g.setClip(0, 0, 176, 208);
      g.clipRect(0, 0, 176, 208);
      break;
    case SOBJ_SCRIPTED:
			actorData.currentPalette = 0;
			drawSprite(g);
			break;
    case SOBJ_PLAIN:
			actorData.currentPalette = 0;
			drawSprite(g);
			break;
    case SOBJ_PARTICLE:
      break;
    case SOBJ_FBUFF:
      if(Engine.hasBackdrop)
      {
        updateCamera();
        drawFrameBuffer(g);
      }
      break;
    default:
      renderFrame(g);
      break;
    }
  }

	/**
	 * States 1, 2 and 3 are cast to Kart, so those objects must be Kart instances.
	 */
	final void update()
  {
		switch (state)
		{
			case SOBJ_PLAYER:
			case 2:
			case SOBJ_SCRIPTED:
				((Kart) this).updateFighter();
				break;
			case SOBJ_PARTICLE:
				if(Engine.particlesEnabled)
					updateParticles();
				break;
			default:
				break;
		}
	}

	/**
	 * A kart-like object already playing fs keeps its frame rather than restarting. loop false
	 * gives one play, after which advanceFrame holds the last frame.
	 */
	public final void playAnim(int fs, boolean loop)
  {
    if( fs == frameSet &&
      (state == SOBJ_PLAYER || state == 2 || state == SOBJ_SCRIPTED) )
    {
      return;
    }

    if( loop )
    {
      startAnim(fs, -1);
    } else {
      startAnim(fs, 1);
    }
  }

	public final void startAnim(int fs, int cnt)
  {
    frameSet = fs;
    frame = 0;
    frameTick = 0;
    loopCount = cnt;
  }

	/**
	 * True once a play-limited animation has run out: no plays left, on the final frame, and the
	 * tick count has reached that frame's duration in byte 1 of its record. It is false while
	 * loopCount is -1.
	 */
	public final boolean isLastFrame()
  {
    int fOff = (actorData.animStarts[frameSet] + frame)*5;

    if( loopCount == 0 && frame+1 == actorData.getAnimLength(frameSet) && frameTick >= (actorData.records[fOff+1] & 0xFF) )
      return true;
    return false;
  }

	public final void renderFrame(Graphics g)
  {
    drawSprite(g);
    advanceFrame();
  }

	/**
	 * Each frame has a five-byte record at (animStarts[frameSet] + frame) * 5. Byte 0 and bits 6-7
	 * of byte 4 form the sequence index, and bit 4 of byte 4 adds 1024. Bytes 2 and 3 are the x
	 * and y anchors, and the low four bits of byte 4 are XORed into flip. For example, byte 0 =
	 * 0x12 and byte 4 = 0xD0 give 0x12 | 0x300 = 786, plus 1024 = 1810.
	 */
	public final void drawSprite(Graphics g)
  {
		g.setClip(0, 42, 176, 166);
    g.clipRect(0, 42, 176, 166);

    if( actorData.hasMap )
    {
      actorData.setMapRow(mapRow);
			actorData.currentPalette = palette;
    }

    int x;
    int y;
    if(isStatic) {
      x = screenPos[0];
      y = screenPos[1];
    } else {
      x = screenPos[0] - Engine.cameraX;
      y = screenPos[1] - Engine.cameraY;
    }

    int flip = this.flip;
    int offsetX = 0;
    int offsetY = 0;

    int fOff = (actorData.animStarts[frameSet] + frame)*5;
    int off = actorData.records[fOff] & 0xFF;
    off |= (actorData.records[fOff+4] & 0xC0)<<2;
    if((actorData.records[fOff+4] & 0x10) == 0x10)
    {
      off += 1024;
    }
    // With bit 0 clear and byte 2 = 5 the sprite is drawn at x + 5; with bit 0 set it is drawn at
    // x - 5.
    if((flip & 1) != 0)
      offsetX += actorData.records[fOff+2];
    else
      offsetX -= actorData.records[fOff+2];
    if((flip & 2) != 0)
      offsetY += actorData.records[fOff+3];
    else
      offsetY -= actorData.records[fOff+3];

    actorData.drawSequence(g, off, x-offsetX, y-offsetY, flip^(actorData.records[fOff+4] & 0xF), offsetX, offsetY);
  }

	/**
	 * Steps one tick, only on frames where Engine.frameCounter is a multiple of Engine.frameSkip,
	 * and moves to the next frame when the ticks reach the duration in byte 1 of the record.
	 */
	public final void advanceFrame()
	{
		// Non-static objects do not animate on screen 5 in these levels.
		if(!isStatic && Engine.screenId == 5 && 
			(Engine.levelId == 4 || Engine.levelId == 5 || Engine.levelId == 9 || Engine.levelId == 10 || Engine.levelId == 8))
			return;

		int fOff = (actorData.animStarts[frameSet] + frame)*5;
		if(Engine.frameCounter%Engine.frameSkip != 0) return;
		// these animations run at half speed in this mode
		if( Engine.screenId == 96 && state == SOBJ_SCRIPTED && (
				frameSet == 5 || frameSet == 7 || frameSet == 54 || frameSet == 53) )
		{
				if(Engine.frameCounter%2 != 0) return;
		} 

		++frameTick;

		if(frameTick >= (actorData.records[fOff+1]&0xFF))
		{
			++frame;
			// The end of the sequence uses up one play. With loopCount 1 it becomes 0, frame steps
			// back to the last frame and frameTick keeps its value, which isLastFrame detects.
			// With -1 the animation always wraps to frame 0.
			if(frame >= actorData.getAnimLength(frameSet))
			{
				if(loopCount > 0) --loopCount;
			
				if( loopCount != -1 && loopCount <= 0)
					--frame;
				else {
					frameTick = 0;
					frame = 0;
				}
			} else frameTick = 0;
		}
	}

	/**
	 * Positions carry 10 fractional bits, so a speed of 512 moves half a pixel per update.
	 */
	public final void updateParticles()
  {
    int animIdx = animIndex[0];

    switch(state)
    {
    case SOBJ_PARTICLE:
    {
      int[] ba1 = particleStates[animIdx];
      for(int i = 0; i < 20; ++i)
      {
        //move each particle
        ba1[i*7+0] += ba1[i*7+2];
        ba1[i*7+1] += ba1[i*7+3];
        //respawn once its countdown runs out
        if( ba1[i*7+5]-- == 0 )
        {
          // The test reads the countdown before decrementing it, so a countdown of 10 gives 11
          // moves, the last of which also respawns the particle.
          initParticle(ba1, particleOrigins[animIdx], i);
        }
      }
    }
    break;
    case 32:
      break;
    }
  }

	/**
	 * Places particle idx at the screen point of origin, scaled by 1024. The particle state also
	 * gets a sideways speed of Engine.random(1024) minus 512, a negative vertical speed, and a
	 * lifetime of 10 plus Engine.random(20) that is also copied into its countdown. State 32 only
	 * resets the position and zeroes the speed.
	 */
	public final void initParticle(int[] particles, int[] origin, int idx)
  {
    final int screen[] = Engine.toScreen(origin);

    switch( state )
    {
    case SOBJ_PARTICLE:
      particles[idx*7 + 0] = screen[0]<<10;
      particles[idx*7 + 1] = screen[1]<<10;
      particles[idx*7 + 2] = (Engine.random(1024))-512;
      particles[idx*7 + 3] = -(Engine.random(3072))-1024;
      particles[idx*7 + 4] = 0xFFFF66;
      particles[idx*7 + 6] = 10+(Engine.random(20));
      particles[idx*7 + 5] = particles[idx*7 + 6];
      break;
    case 32:
      particles[idx*7 + 0] = screen[0]<<10;
      particles[idx*7 + 1] = screen[1]<<10;
      particles[idx*7 + 2] = 0;
      particles[idx*7 + 3] = 0;
      break;
    }
  }

	public final void updateCamera()
	{
		cameraX = player.screenPos[0]+cameraOffset;
  }

  /**
   * Draws a 450 by 320 block with alpha, reading rows 450 ints apart, so frameBuffer must hold at
   * least 450 × 320 values.
   */
  public static final void drawFrameBuffer(Graphics g)
  {
    g.drawRGB(frameBuffer, 0, 450, cameraX, 0, 450, 320, true);
  }

  public GameObject()
	{
		insertIntoLayer(1, this);
	}

	/**
	 * -1 builds an object in no layer; -2 builds one in no layer that draws at its raw screenPos.
	 * Any other value is the layer to join.
	 */
	public GameObject(int layer)
	{
    if(layer == -1 || layer == -2)
    {
      if( layer == -2 )
      {
        isStatic = true;
        return;
  		}
  		isStatic = false;
    } else {
      insertIntoLayer(layer, this);
    }
  }

	public final void setState( int state )
	{
		this.state = (byte) state;
	}

	/**
	 * Also records in Engine.layer0Active whether layer 0 has objects. After the walk the layer is
	 * re-sorted.
	 */
	public final static void updateLayer(int layer)
	{
		if(layers == null) return;

		GameObject object = layers[layer];
		
    if(layer == 0)
    {
      Engine.layer0Active = object != null;
		}
    while( object != null )
    {
      if(object.delay >= 0)
      {
       if(object.delay == 0)
       {
          //unlink the expired object from the layer
          if(object.prev != null)
            object.prev.next = object.next;
          else
            layers[layer] = object.next;
          if(object.next != null)
            object.next.prev = object.prev;

					// The unlinked object still points to its successor, so the walk goes on from
					// there.
					object = object.next;
          continue;
        } else {
          object.delay -= 1;
        }
      }
      object.update();
			object = object.next;
    }
   sortLayer(layer);
	}

	/**
	 * Bounds are inclusive: with cameraX 100, x from 100 to 276 passes.
	 */
	public final boolean isOnScreen()
	{
		if( screenPos[0] < Engine.cameraX)
			return false;
		if( screenPos[0] > Engine.cameraX+176)
			return false;
		if( screenPos[1] < Engine.cameraY)
			return false;
		if( screenPos[1] > Engine.cameraY+208)
			return false;
		return true;
	}

	/**
	 * Distance is measured from the centre of the view, not from the player. With the camera at
	 * (0,0), x 352 and y 312 pass, but x 353 fails because 353 - 88 = 265 is over 264.
	 */
	public final boolean isNearPlayer()
	{
		int diffX = screenPos[0]-(Engine.cameraX+88);
		int diffY = screenPos[1]-(Engine.cameraY+104);
		if( diffX < 0) diffX = -diffX;
		if( diffY < 0) diffY = -diffY;
		return diffX <= 264 && diffY <= 208;
	}

	/**
	 * The echo is built once outside any layer and reused. It plays the animation set two past the
	 * kart's.
	 */
	public final static void spawnEcho( Kart player )
	{
		if( echoSprite == null )
		{
			echoSprite = new GameObject(-1);
		}
		echoSprite.actorData = player.actorData;
		echoSprite.setMapping(player.mapRow, player.palette);
		Engine.copyVec(echoSprite.position, player.position);
		echoSprite.frameSet = player.frameSet+2;
		echoSprite.state = SOBJ_CLIPPED;
	}

	/**
	 * renderLayers draws the echo only while its frameSet is positive.
	 */
	public final static void clearEcho()
	{
		if( echoSprite != null )
			echoSprite.frameSet = -1;
	}

	/**
	 * Pass 0 draws a shadow under states 1, 2 and 4 through playerShadow, which must then be set.
	 * Pass 1 draws every object, and pass 2 draws the echo for unpinned kart-like objects. State 2
	 * draws even far from the view. The shadowed and echoed states do not advance their frames
	 * while being drawn, so their copies match; the final walk advances them.
	 */
	public final static void renderLayers(Graphics g, int layer)
	{
		for(int i = 0; i < 3; ++i)
    {
			GameObject current = layers[layer];
      while( current != null )
      {
        //recompute the screen position from the world position when it is dirty
        if( current.depthSort && current.boundsDirty )
        {
					current.screenPos = Engine.toScreen(current.position);
          current.boundsDirty = false;
        }

				if(current.state == 2 || current.isNearPlayer())
				{
					if( current.visible )
					{
						if( i == 0 && (current.state == 1 || current.state == 2 || current.state == 4) )
						{
							playerShadow.frameSet = current.frameSet;
							Engine.copyVec(playerShadow.position, current.position);
							playerShadow.flip = current.flip;
							playerShadow.screenPos = Engine.toScreen(playerShadow.position);
							playerShadow.frame = current.frame;
							playerShadow.frameTick = current.frameTick;
							playerShadow.paintClipped(g, 0x40);
						} else if( i == 1 )
						{
							current.paintClipped(g, 0x40);
						}	else if ( i == 2 && (current.state == SOBJ_PLAYER || current.state == 2 || current.state == SOBJ_SCRIPTED) )
						{
							if( !current.pinned )
							{
								if( echoSprite != null && echoSprite.frameSet > 0 )
								{
									echoSprite.flip = current.flip;
									Engine.copyVec(echoSprite.position, current.position);
									echoSprite.screenPos = Engine.toScreen(echoSprite.position);
									echoSprite.frameSet = current.frameSet+2;
									echoSprite.frame = current.frame;
									echoSprite.frameTick = current.frameTick;
									echoSprite.paintClipped(g, 0x40);
								}
							}
         }
        }
				}
				current = current.next;
			}
    }

    GameObject current2 = layers[layer];
    while( current2 != null )
    {
      current2.advanceFrame();
			current2 = current2.next;
    }
  }

	/**
	 * Drops each object's actorData reference, then sets layers to null. updateLayer returns early
	 * until insertIntoLayer rebuilds the array.
	 */
	public static final void releaseLayers()
	{
    if(layers == null) return;
		for(int i = 0; i < 5; ++i)
    {
			if(layers[i] != null)
			{
				while (layers[i].next != null)
				{
	        if (layers[i].actorData != null)
					{
						layers[i].actorData = null;
	        }
					layers[i] = layers[i].next;
				}

	      if (layers[i].actorData != null)
				{
					layers[i].actorData = null;
	      }
				layers[i] = null;
			}
		}
    layers = null;
	}

	/**
	 * data becomes this object's sheet, after shareFrom(dat) is called on it.
	 */
	public final void setActorData( SpriteSheet dat, SpriteSheet data )
	{
		this.actorData = data;
		this.actorData.shareFrom(dat);
	}

	public final void setMapping( int row, int paletteIndex )
	{
		mapRow = row;
    palette = paletteIndex;
	}

	/**
	 * Converts whole units to fixed point: x = 3 stores 3072.
	 */
	public final void setPosFixed( int x, int y, int z )
	{
    position[0] = x<<10;
    position[1] = y<<10;
    position[2] = z<<10;
	}

	public final void setPos( int[] pos )
	{
		setPosRaw(pos[0], pos[1], pos[2]);
	}

	/**
	 * Values are stored as given, already in fixed point.
	 */
	public final void setPosRaw( int x, int y, int z )
	{
    position[0] = x;
    position[1] = y;
    position[2] = z;
  }

	public static final int SOBJ_PLAYER = 1;
	public static final int SOBJ_SCRIPTED = 3;
	public static final int SOBJ_EMPTY = 0x23;
	public static final int SOBJ_PARTICLE = 0x1E;
	public static final int SOBJ_FBUFF = 0x22;
	public static final int SOBJ_CLIPPED = 5;
	public static final int SOBJ_PLAIN = 4;

}
