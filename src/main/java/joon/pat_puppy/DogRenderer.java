/*
 * Draws an animated 3D dog with OpenGL ES and moves it with a shared LineWalker. Each animation is
 * a frame range of one model, picked by the static animState as an index into parallel tables of
 * start, length, walker step limit and successors. onDrawFrame first resolves a finished
 * animation, then hands the frame to the step method for the current state. That method advances
 * the frame on its own millisecond clock and ends in drawScene. State is static so other classes
 * can set mode flags and call applyAnimState.
 */
package joon.pat_puppy;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.SoundPool;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.opengl.GLU;
import android.preference.PreferenceManager;

import graphics.Texture;
import graphics.model.ModelData;
import graphics.model.ModelLoader;
import graphics.model.ModelView;

import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.Random;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class DogRenderer implements GLSurfaceView.Renderer {

	private Context context = null;
	private static SharedPreferences prefs = null;
	private Bitmap dogBitmap = null;

	static float cameraDistance = 35f;
	private float posX = 0.0f, posY = 0.0f, posZ = 0.0f;

	private static int frame = 3;

	private int idleFrames = 15;

	/**
	 * Start frame per animState; these five tables each hold 22 entries, one per state.
	 */
	private static int[] animStarts = new int[] {
		1,
		25,
		85,
		146,
		0,
		207,
		286,
		302,
		332,
		363,
		387,
		448,
		0,
		509,
		0,
		0,
		0,
		146,
		302,
		302,
		0,
		286,
	};

	private static int[] animLengths = new int[] {
		24,
		60,
		61,
		61,
		0,
		79,
		16,
		30,
		31,
		24,
		61,
		61,
		61,
		31,
		61,
		61,
		31,
		61,
		30,
		30,
		31,
		16,
	};

	/**
	 * Copied to walker.stepLimit; only states 6, 7, 18 and 21 are nonzero.
	 */
	private static int[] animSteps = new int[] {
		0,
		0,
		0,
		0,
		0,
		0,
		2,
		1,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		0,
		1,
		0,
		0,
		2
	};

	/**
	 * Row n lists the states that may follow state n, each equally likely.
	 */
	private static int[][] nextAnims = {
		{0,2,3,5,8},
		{0,2,3,5,8},
		{0,2,3,5,8},
		{0,2,3,5,8},
		{0,2,3,5,8},
		{0,2,3,5,8},
		{0,2,3,5,8},
		{0,2,3,5,8},
		{9,10,11,13},
		{9,10,11,13},
		{9,10,11,13},
		{9,10,11,13},
		{9,10,11,13},
		{0,2,3,5,8},
		{14,15,16},
		{14,15,16},
		{20},
		{0,2,3,5,8},
		{0,2,3,5,8},
		{0,2,3,5,8},
		{0,2,3,5,8,14,15},
		{0,2,3,5,8}
	};

	/**
	 * Used in autoNext mode; repeated entries weight the draw, so state 7 picks itself again 3
	 * times in 8.
	 */
	private static int[][] nextAnimsExtended = {
		{0,2,3,5,8,7},
		{0,2,3,5,8},
		{0,2,3,5,8,7},
		{0,2,3,5,8,7},
		{0,2,3,5,8},
		{0,2,3,5,8,7},
		{0,2,3,5,8},
		{0,2,3,5,8,7,7,7},
		{9,10,11,13},
		{9,10,11,13},
		{9,10,11,13},
		{9,10,11,13},
		{9,10,11,13},
		{0,2,3,5,8,7,7},
		{14,15,16},
		{14,15,16},
		{20},
		{0,2,3,5,8},
		{0,2,3,5,8},
		{0,2,3,5,8},
		{0,2,3,5,8,14,15},
		{0,2,3,5,8}
	};

	static boolean autoRepeat = true, autoNext = false;
	static boolean paused = false, resumePending = false;

	static int animState = 6;
	/**
	 * Seeded from state 6, so the first range is frames 286 to 301.
	 */
	private static int curStart = animStarts[animState], curLength = animLengths[animState];

	/**
	 * -1 means there is no state to return to, so stepIdle holds the last frame.
	 */
	static int savedState = -1;

	public static float angle;

	private long now;
	private long lastFrameTime;
	private long lastTickTime;
	private int tick;

	private static boolean animDone = false;

	private static SoundPool soundPool = null;
	private static int soundId = -1;
	
	public static boolean useRingtone = false;

	ModelData modelData;
	ModelView modelView;

	private FloatBuffer vertexBuffers[];

	/**
	 * Direct, native-order, four bytes per float, and rewound so GL reads from index 0.
	 */
	private FloatBuffer toFloatBuffer(float[] values) {
        ByteBuffer byteBuff = ByteBuffer.allocateDirect(values.length * Float.SIZE / 8);
        byteBuff.order(ByteOrder.nativeOrder());
        FloatBuffer buff = byteBuff.asFloatBuffer();
        buff.put(values);
        buff.position(0);
        return buff;
    }

	private void drawScene(GL10 gl) {
		// Walker Y maps to GL Z; prevX and prevY track the drawn spot so updateTarget measures
		// from it.
		posZ = walker.currentY;
		posX = walker.currentX;

		prevX = posX;
		prevY = posZ;
		// clear color and depth buffers
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);

		// center camera
		GLU.gluLookAt( gl, 0, cameraDistance, 0.1f, 0, 0, 0, 0, 1, 0);

		// move to world coordinates
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		// nullify all previous translation of OpenGL space
		gl.glLoadIdentity();
		// translate
		gl.glTranslatef(posX, posY, posZ);

		gl.glRotatef(70+(posZ/2), -1, 0, 0);

		gl.glRotatef(90+angle -posX/2, 0, 1, 0);

		gl.glScalef(1.6f,1.6f,1.6f);

		long currentNanos = System.nanoTime();
		// Nanoseconds scaled to units of 0.52 s: a 16 ms frame gives about 0.031.
		deltaTime = (currentNanos - lastNanos) / 520000000.0f;
		lastNanos = currentNanos;

		modelView.update(deltaTime);
	}

	private static int lastHeading;

	/**
	 * Offsets the last heading by -30 to 29 degrees and wraps the result into 0..359: a heading of
	 * -20 becomes 340, and an offset of 25 gives 365, wrapped to 5.
	 */
	static int randomHeading() {
		int currentHeading = lastHeading;
		if (currentHeading < 0)
			currentHeading += 360;
		int delta = new Random().nextInt(60) - 30;
		int result = currentHeading + delta;
		if (result < 0)
			result += 360;
		while (result > 359)
			result -= 360;
		return result;
	}

	static void releaseSound() {
		if (soundPool != null)
			soundPool.release();
		soundPool = null;
	}


	static LineWalker walker;

	/**
	 * Computes a heading in degrees from +y, negated when the target is to the left: dx=10, dy=0
	 * gives 90, and dx=-10 gives -90. A zero vector returns early, since its length would divide
	 * by zero. Otherwise the walker is sent to the target, which becomes the new origin.
	 */
	public void updateTarget() {
		dx = targetX-prevX;
		dy = targetY-prevY;

		if(dx==0 && dy==0)
			return;

		heading = (float) Math.acos( (1*dy) / Math.sqrt(dx*dx+dy*dy) );
		angle = radToDeg( heading );

		if(dx < 0)
			angle = -angle;



		lastHeading = (int) angle;

		walker.setTarget(targetX, targetY);
		walker.begin(walker);
		prevX = targetX;
		prevY = targetY;

	}



	public int targetX, targetY;
	private float prevX = 0, prevY = 0;

	private float radToDeg(float rads) {
		return (rads * 57.29578f);
	}

	/**
	 * Plays forward at one frame per >10 ms. At the range end it flags animDone. In an auto mode
	 * it then returns without drawing, so onDrawFrame can pick a successor. Otherwise it holds the
	 * last frame, or switches into savedState from its start if one exists.
	 */
	private void stepIdle(GL10 gl, int saved) {
		now = System.currentTimeMillis();
		if(now - lastFrameTime > 10) {	
			frame++;

			if(frame >= (curStart+curLength-1) ) {
				animDone = true;
				if (autoRepeat || autoNext)
					return;
				if (saved == -1) {
					frame = (curStart+curLength-1);
				} 
				else {
					frame = curStart;
					animState = saved;
					applyAnimState();
				}
			}
			modelView.setFrames(frame, frame );
			lastFrameTime = now;
		}

		drawScene(gl);
	}

	/**
	 * Plays state 19 backward and also unwinds the turn. While |angle| is at least 10, each step
	 * removes angle/curLength, so 40 with length 30 becomes about 38.7, and the frame loops from
	 * start back to end. Under 10 it jumps to frame 85, below the range, so the next step flags
	 * animDone.
	 */
	private void stepTimed(GL10 gl) {
		now = System.currentTimeMillis();

		if(now - lastFrameTime > 3) {	
			frame--;

			if(frame <= curStart ) {

				if (Math.abs((int)angle) >= 10) {
					frame = (curStart+curLength-1);
				} else {
					animDone = true;
					if (autoRepeat || autoNext)
						return;
					frame = animStarts[2];
				}
			} else if (Math.abs((int)angle) >= 10) {
				angle -= (1.0f/curLength)*angle;
			} else {
				frame = animStarts[2];
			}

			modelView.setFrames(frame, frame );

			lastFrameTime = now;

		}

		drawScene(gl);
	}

	/**
	 * Frames advance every >2 ms and wrap before the range's last frame. Every fourth >15 ms tick
	 * moves the walker or, once it stops, shows frame 85 and chooses the next state.
	 */
	private void stepWalk(GL10 gl) {
		now = System.currentTimeMillis();
		if(now-lastTickTime > 2) {
			frame++;

			if(frame >= (curStart+curLength-1) ) {
				frame = curStart;
			}

			lastTickTime = now;
		}
		if(now - lastFrameTime > 15) {
			tick++;

			if(tick > 3) {

				if(walker.moving != true) {

					walker.prepare(walker);
					modelView.setFrames(animStarts[2], animStarts[2] );

					if (MainActivity.isInputLocked)
						glViewService.removePuppyView();

					if (!paused) {
						// Resumes savedState if one is pending, else turns back with state 19;
						// while paused, animDone lets onDrawFrame fetch the next move.
						if (resumePending) {
							animState = savedState;
							applyAnimState();
							resumePending = false;
						} else {
							animState = 19;
							applyAnimState();
						}
					} else {
						animDone = true;
					}
				}

				else {
					walker.update(walker);
					modelView.setFrames(frame , frame );
				}

				tick = 0;
			}

			lastFrameTime = now;

		}
		drawScene(gl);
	}

	/**
	 * Same as stepWalk, used for state 7, but without removing the view when input is locked.
	 */
	private void stepWander(GL10 gl) {
		now = System.currentTimeMillis();
		if(now-lastTickTime > 2) {
			frame++;

			if(frame >= (curStart+curLength-1) ) {
				frame = curStart;
			}

			lastTickTime = now;
		}
		if(now - lastFrameTime > 15) {
			tick++;

			if(tick > 3) {

				if(walker.moving != true) {

					walker.prepare(walker);
					modelView.setFrames(animStarts[2], animStarts[2] );

					if (!paused) {
						if (resumePending) {
							animState = savedState;
							applyAnimState();
							resumePending = false;
						} else {
							animState = 19;
							applyAnimState();
						}
					} else {
						animDone = true;
					}
				}

				else {
					walker.update(walker);
					modelView.setFrames(frame , frame );
				}

				tick = 0;
			}
			lastFrameTime = now;
		}
		drawScene(gl);
	}

	/**
	 * Hands over to nextState once half the range has played or the walker stops; for state 18,
	 * frames 302..331, that is frame 316.
	 */
	private void stepWithExit(GL10 gl, int nextState) {
		now = System.currentTimeMillis();

		if(now-lastTickTime > 2) {
			frame++;

			if(frame >= (curStart+(curLength/2)-1) ) {
				animState = nextState;
				applyAnimState();
			}

			lastTickTime = now;
		}
		if(now - lastFrameTime > 10) {
			tick++;

			if(tick > 3) {

				if(walker.moving != true) {
					walker.prepare(walker);
					modelView.setFrames(animStarts[2], animStarts[2] );
					animState = nextState;
					applyAnimState();
				}
				else {
					walker.update(walker);
					modelView.setFrames(frame , frame );

				}
				tick = 0;
			}
			lastFrameTime = now;
		}
		drawScene(gl);
	}

	/**
	 * Plays state 20 backward at one frame per >10 ms, flagging animDone at curStart.
	 */
	private void stepCountdown(GL10 gl) {
		now = System.currentTimeMillis();
		if(now - lastFrameTime > 10) {	
			frame--;

			if(frame <= curStart ) {
				animDone = true;
				if (autoRepeat || autoNext)
					return;
				frame = curStart;
			}
			modelView.setFrames(frame, frame );
			lastFrameTime = now;
		}

		drawScene(gl);
	}

	private void pickNextAnim() {
		int index = new Random().nextInt( (nextAnims[animState] ).length );
		animState = nextAnims[animState][index];
		applyAnimState();
	}

	private void pickNextAnimExtended() {

		int index = new Random().nextInt( (nextAnimsExtended[animState] ).length );
		animState = nextAnimsExtended[animState][index];
		applyAnimState();
		// Entering state 7 also asks DogMover for its next move.
		if (animState==7)
			DogMover.nextMove();

	}
	
	/**
	 * The stepLimit is written on the static walker, so a DogRenderer must have been
	 * constructed before any static caller uses this.
	 */
	static void applyAnimState() {
		// states 19 and 20 play backwards, so they start at the last frame
		if(animState==19 || animState==20) {
			curStart = animStarts[animState];
			curLength = animLengths[animState];
			walker.stepLimit = animSteps[animState];
			// Starts one past the last frame because the backward steps decrement before drawing:
			// state 19 starts at 332 and first shows 331.
			frame = (curStart+curLength);
		} 
		else {
			curStart = animStarts[animState];
			curLength = animLengths[animState];
			walker.stepLimit = animSteps[animState];
			frame = curStart;
		}
	}

	private void playBark() {

		if (useRingtone) {
			try {
				Uri uri = Uri.parse( "android.resource://"+context.getPackageName()+"/raw/dog" );
				Ringtone r = RingtoneManager.getRingtone(context, uri);
				r.play();
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {

			// Loading is asynchronous, so the listener plays the first bark when the sample is
			// ready and the direct play below serves later calls. A failure releases the pool so
			// the next bark rebuilds it.
			if (soundPool == null) {
				soundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0); 
				soundId = soundPool.load(context, R.raw.dog, 1);
			}

			soundPool.setOnLoadCompleteListener( new SoundPool.OnLoadCompleteListener () {
				@Override
				public void onLoadComplete(SoundPool soundPool, int sampleId,
								int status) {
					try {
						DogRenderer.soundPool.play(soundId, 1, 1, 0, 0, 1);
					} catch (Exception ex) {
						releaseSound();
					}

				}
			});

			try {
				soundPool.play(soundId, 1, 1, 0, 0, 1);
			} catch (Exception ex) {
				releaseSound();
			}
		}
	}


	/**
	 * Each instance replaces the static walker and prefs, placing the walker at the start point
	 * with its target there too.
	 */
	public DogRenderer(Context appContext, int initialX, int initialY) {
		context = appContext;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);

		walker = new LineWalker();
		walker.currentX = initialX;
		walker.currentY = initialY;
		walker.moving = true;
		walker.setTarget(initialX, initialY);
		walker.begin(walker);
	}
	
	@Override
	public void onDrawFrame(GL10 gl) {

		// Picks a successor by mode and barks when the new state is 0, 9 or 17 or a pending action
		// is 1, with the speaker preference on by default. It then clears the flag.
		if (animDone) {
			if (autoRepeat)
				pickNextAnim();
			if (autoNext)
				pickNextAnimExtended();

			if (paused)
				DogMover.nextMove();

			if (animState == 0 || animState == 17 || animState == 9)
				if (prefs.getBoolean("speaker", true))
					playBark();

			if (glViewService.pendingAction == 1 && prefs.getBoolean("speaker", true))
				playBark();

			animDone = false;
		}

		// States 6 and 21 walk, 7 wanders, 18 walks into 6, 19 and 20 play backward, and any other
		// state plays forward.
		switch (animState) {
			case 6:
				stepWalk(gl);
				break;
			case 19:
				stepTimed(gl);
				break;
			case 20:
				stepCountdown(gl);
				break;
			case 18:
				stepWithExit(gl, 6);
				break;
			case 21:
				stepWalk(gl);
				break;
			case 7:
				stepWander(gl);
				break;
			default:
				stepIdle(gl, savedState);
				break;
		}
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		gl.glViewport(0, 0, width, height);
		// go to initial working state
		gl.glMatrixMode(GL10.GL_PROJECTION);
		// Return to default matrix
		gl.glLoadIdentity();
		// Uses a 45 degree field of view at the view's aspect ratio, with depth 50 to 200.
		GLU.gluPerspective( gl, 45, (float) width / height,50f, 200f);
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig arg1) {
		// some settings
		gl.glDisable(GL10.GL_DITHER);
		gl.glClearColor(0f, 0f, 0f, 0f);
		gl.glEnable(GL10.GL_DEPTH_TEST);
		gl.glDepthFunc(GL10.GL_LEQUAL);
		// client vertex and texture coordinate arrays
		 gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
         gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glFrontFace(GL10.GL_CW);

		// enable texture
		gl.glEnable(GL10.GL_TEXTURE_2D);
		// linear texture filtering
		gl.glTexParameterx( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,GL10.GL_LINEAR);
		gl.glTexParameterx( GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,GL10.GL_LINEAR);
		

		// loadMeshBuffers reads the modelData created here, so this order is required.
		loadTextures(gl);


		loadMeshBuffers();


	}

	private float heading = 0;
	private float dx = 0, dy = 0;
	float deltaTime;
	long lastNanos;

	private void loadTextures(GL10 gl) {
		// A kind_dog value outside 1..3 keeps dog1.png.
		int dogKind = prefs.getInt( "kind_dog", 1);
		String dogFileName = "dog1.png";
		switch(dogKind) {
			case 1:
				dogFileName = "dog1.png";
				break;
			case 2:
				dogFileName = "dog2.png";
				break;
			case 3:
				dogFileName = "dog3.png";
				break;
		}

		// Mesh and texture share one try, so a failure in either is printed and skips the rest of
		// the block.
		try {
			InputStream meshStream = context.getAssets().open("all.dat");
			modelData = ModelLoader.load(gl, meshStream);
			modelView = new ModelView( modelData, 0.2f);
			meshStream.close();
			InputStream dogStream = context.getAssets().open(dogFileName);
			dogBitmap = BitmapFactory.decodeStream( dogStream);
			new Texture(
					gl,
					dogBitmap,
					Texture.TextureFilter.Linear,
					Texture.TextureFilter.Linear,
					Texture.TextureWrap.ClampToEdge,
					Texture.TextureWrap.ClampToEdge);
			dogStream.close();
			dogBitmap.recycle();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	private void loadMeshBuffers() {

		vertexBuffers = new FloatBuffer[modelData.parts.length];

		for(int i=0;i<modelData.parts.length;i++) {

			vertexBuffers[i] = toFloatBuffer(modelData.parts[i].vertices);


		}

		toFloatBuffer(modelData.texCoords);

		// Seeds the walk clock so the first step measures from surface creation.
		lastTickTime = System.currentTimeMillis();

	}


}
