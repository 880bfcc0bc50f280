/*
 * Draws animated skeletal vector models and a small pool of particles on a J2ME Graphics, and
 * loads their data from packed resource files. Model and animation data are found by hashing entry
 * paths and reading shorts from the matching entry. Each instance is bound to an owner entity:
 * loadModel prepares bone tables, setFrame picks an animation, updateFrame advances frameTime, and
 * render draws particles, then the model, then more particles. Vertex buffers, bone matrices, part
 * offsets, loaded animations and the particle pool are static, so they are shared by every
 * instance and overwritten on each draw. loadCatalog must run before any resource is opened, and
 * loadAnimations must run before setFrame.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameView {
    static FantasticFour game;
    /**
     * Particle drawing uses this field; render replaces it with the Graphics it is given.
     */
    static Graphics graphics;
    /**
     * For each part, the slot in vertexX/vertexY where its transformed vertices begin, so later
     * faces can refer to them; this allows 22 parts per model.
     */
    private static int[] partStart = new int[22];
    /**
     * Next free slot in the vertex buffers, reset to 0 at the start of each model or sprite draw;
     * after a draw it equals the number of vertices written.
     */
    private static int vertexCursor;
    /**
     * Each slot first holds a local coordinate shifted left by 3 and is then overwritten in place
     * with a screen pixel.
     */
    private static int[] vertexX = new int[2048];
    private static int[] vertexY = new int[2048];
    /**
     * Points of the face currently being drawn.
     */
    private static int[] triX = new int[256];
    private static int[] triY = new int[256];
    /**
     * One short array per animation number; an entry stays null when the category catalog holds no
     * such entry.
     */
    private static short[][] animations;
    private static int loadedCount;
    /**
     * Four scaled matrix entries per bone for the current frame, so 88 slots cover 22 bones.
     */
    private static int[] boneMatrix = new int[88];
    protected static String resourcePath;
    static boolean particlesReady = false;
    /**
     * Thirty records of 8 ints each: kind (-1 when free), x, y, x velocity, y velocity, palette
     * index, size, and remaining ticks.
     */
    static int[] particles = new int[240];
    private static int spawnTick;
    private static int secondarySlot;
    private static int primarySlot;
    private static int activeParticles;

    Entity owner;
    /**
     * Bit 1 enables filled drawing, bit 4 enables face outlines, and bit 8 enables effect
     * particles.
     */
    int renderFlags;
    /**
     * The first boneCount shorts are offsets to per-bone records, so modelData[0] is both the bone
     * count and the offset of bone 0's record, which starts right after the table. Record fields:
     * +0 matrix slot, +1 parent (255 means none), +2 attachment distance, +3 circle size, +4
     * primary colour, +5 attachment size, +6 secondary colour, +7 vertex count, +8 and +9 offset
     * from the parent, then the vertices and faces.
     */
    short[] modelData;
    private static Image cutFaces = null;
    private Image image = null;
    private int spriteX;
    private int spriteY;
    /**
     * When nonzero, this colour replaces every part, circle and face colour.
     */
    int overrideColor;
    /**
     * Fixed-point positions relative to the model origin: two ints per bone, followed by two ints
     * per attachment tip.
     */
    private int[] positions;
    /**
     * Layout: [0] frame count, [1] bone count, then four matrix shorts per bone per frame, then
     * two root-offset shorts per frame.
     */
    short[] frame;
    int frameIndex;
    /**
     * Time in the current animation; each frame lasts 66 units, so time / 66 is the frame number.
     */
    int frameTime;
    /**
     * Playback rate, where 1024 is normal speed.
     */
    int speed;
    boolean forward;
    boolean looping;
    private boolean mirrored;
    private int boneCount;
    /**
     * Model size factor, where 1024 is unscaled.
     */
    public int scale;
    private int attachmentCount;
    private int attachmentCursor;
    /**
     * Numbers of the bones that carry an attachment, in bone order.
     */
    private int[] attachments;
    /**
     * Bones sorted by depth with roots first, so every parent's position is computed before its
     * children.
     */
    private int[] drawOrder;
    private int[] boneIndex;
    /**
     * Letter that selects a category's catalog file and the prefix of its entry names.
     */
    static final String[] categoryCodes = new String[]{"F", "H", "I", "T"};
    /**
     * Particle colours, indexed by a particle's field 5.
     */
    static final int[] palette = new int[]{-43775, -22527, -31642, -24302, -46033, -46055, -59368, -59882, -16689665, -16668417, -13204225, -15556097, -13677313, -15119105, -15197953, -15329537, -14540254, -15658735, -14277082, -6776680, -14145496, -12566464, -13092792, -13619152, -985839, -5265391, -32431, -3178159, -1007, -5243887, -5244911, -4196847, -12517536, -294045, -239728};

    /**
     * Starting size of a kind 0 particle.
     */
    static int baseLife = 18;
    /**
     * Amount added to a kind 0 particle's y on each update, except on level 1.
     */
    static int riseSpeed = 5120;
    static int shrinkRate = -3;

    /**
     * The game and graphics references are static, so each new instance replaces them for all
     * instances; the particle pool is set up only once.
     */
    public GameView(FantasticFour game) {
        this.game = game;
        graphics = GameLevel.graphics;
        initParticles();
    }

    /**
     * Drops only this instance's model tables; the shared static buffers and the particle pool are
     * kept.
     */
    public final void release() {
        modelData = null;
        drawOrder = null;
        boneIndex = null;
        positions = null;
        attachments = null;
    }

    /**
     * Portraits 0-3 sit in the top row of 22x27 cells and 4-7 in the row below, so portrait 6 gives
     * a source offset of (44, 27). The sheet is loaded once; if loading fails it stays null and is
     * tried again on the next call.
     */
    final void loadPortrait(int part) {
        if (cutFaces == null) {
            try {
                cutFaces = Image.createImage("/cutfaces.png");
            } catch (Exception e) {
            }
        }

        this.image = this.cutFaces;
        this.spriteY = 0;

        if (part > 3) {
            this.spriteY += 27;
            part -= 4;
        }

        this.spriteX = part * 22;
    }

    /**
     * boneCount must be set before the three table builders run, and positions can only be sized
     * after the attachments are counted. Setting forward to true lets the first resetFrameTime
     * place the time at the animation's end.
     */
    final void loadModel(String name, String suffix, int unusedIndex) {
        this.modelData = loadShortData(name);
        this.speed = 1024;
        this.boneCount = modelData[0];
        this.forward = true;
        this.overrideColor = 0;
        buildBoneIndex();
        buildDrawOrder();
        countAttachments();
        // For example, 10 bones with 2 attachments give 24 ints.
        this.positions = new int[2 * (this.boneCount + this.attachmentCount)];
        this.scale = 1024;
    }

    /**
     * Four frame numbers share one animation, so 13 selects animation 3. If the category has no
     * such animation, animation 0 is used instead.
     */
    final void setFrame(int frameNumber, boolean looping) {
        this.frameIndex = frameNumber / 4;
        this.frame = animations[this.frameIndex];

        if (this.frame == null) {
            this.frame = animations[0];
            this.frameIndex = 0;
        }

        this.looping = looping;
    }

    /**
     * On the first call after forward play, the time moves to the end, for example 5 frames give
     * 330, and playback turns backward. Later calls leave the time as it is.
     */
    final void resetFrameTime() {
        if (this.forward) {
            this.frameTime = this.frame[0] * 66;
        }

        this.forward = false;
    }

    /**
     * Must be called before openResource, which reads this file path.
     */
    static final void loadCatalog(String path) {
        resourcePath = path;
    }

    // Opens the packed resource file and skips entries until the one whose path hash matches.
    public static final DataInputStream openResource(String name) throws IOException {
        // Entries are keyed by the hash of the path with a leading slash, so "x.bin" is looked up
        // as "/x.bin".
        int hashCode = ("/" + name).hashCode();
        DataInputStream stream = new DataInputStream(resourcePath.getClass().getResourceAsStream(resourcePath));

        stream.readInt();
        stream.readInt();

        try {
            // Each entry is a hash, a byte length and its bytes. On a match, the stream is left at
            // the length int. Running off the end throws, and the stream is closed before the
            // exception is rethrown.
            while (stream.readInt() != hashCode) {
                stream.skipBytes(stream.readInt());
            }
        } catch (IOException e) {
            stream.close();
            throw e;
        }

        return stream;
    }

    /**
     * Expects the stream to be at an entry's length int, which the first skip passes over. A
     * negative height is used as its absolute value. For example, 5 frames and 10 bones give 2 +
     * 10 + 200 = 212 shorts.
     */
    public static final short[] readFrame(String name, DataInputStream stream) throws IOException {
        stream.skip(4L);

        int index = 0;
        short width = stream.readShort();
        short height;

        if ((height = stream.readShort()) < 0) {
            height = (short) (-height);
        }

        short[] result = new short[2 + width * 2 + width * height * 4];
        index++;
        result[0] = width;
        index++;
        result[1] = height;

        // Reads the remaining shorts after the two header values; k and index advance together
        // from 2.
        for (int k = 2; k < result.length; k++) {
            result[index++] = stream.readShort();
        }

        return result;
    }

    /**
     * The entry length is in bytes and is halved to a count of shorts, so 400 bytes give 200
     * shorts. On a read error, the stream is closed and the array already allocated is returned,
     * or null if the failure came before allocation.
     */
    public static final short[] loadShortData(String name) {
        short[] shorts = null;
        DataInputStream stream = null;

        try {
            stream = openResource(name + ".bin");
            int count = stream.readInt() >> 1;
            shorts = new short[count];

            for (int k = 0; k < count; k++) {
                shorts[k] = stream.readShort();
            }

            stream.close();
        } catch (IOException e) {
            closeQuietly(stream);
        }

        return shorts;
    }

    /**
     * Reads a whole entry as bytes. On a read error, it returns whatever array was already
     * allocated, or null.
     */
    public static final byte[] loadBytes(String name) {
        byte[] bytes = null;
        DataInputStream stream = null;

        try {
            stream = openResource(name + ".bin");
            bytes = new byte[stream.readInt()];

            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = stream.readByte();
            }

            stream.close();
        } catch (IOException e) {
            closeQuietly(stream);
        }

        return bytes;
    }

    /**
     * Maps each bone to the matrix slot its record names within every frame.
     */
    public final void buildBoneIndex() {
        this.boneIndex = new int[this.boneCount];

        for (int i = 0; i < this.boneCount; i++) {
            short offset = modelData[i];
            this.boneIndex[i] = modelData[offset + 0];
        }
    }

    /**
     * A bone's depth is its number of ancestors, found by following parent links until 255. Bones
     * are then gathered depth by depth. For example, with parents none, 0, 1 and 0, the depths are
     * 0, 1, 2 and 1, and the order is 0, 1, 3, 2. The loop ends only once every chain reaches a
     * root.
     */
    public final void buildDrawOrder() {
        int[] depths = new int[this.boneCount];

        for (int i = 0; i < this.boneCount; i++) {
            short offset = modelData[i];
            short parent;

            if ((parent = modelData[offset + 1]) == 255) {
                parent = -1;
            }

            depths[i] = 0;

            while (parent != -1) {
                depths[i]++;

                if ((parent = modelData[modelData[parent] + 1]) == 255) {
                    parent = -1;
                }
            }
        }

        int count = 0;
        int depth = 0;
        this.drawOrder = new int[this.boneCount];

        do {
            for (int bone = 0; bone < this.boneCount; bone++) {
                if (depths[bone] == depth) {
                    this.drawOrder[count++] = bone;
                }
            }

            depth++;
        } while (count < this.boneCount);
    }

    /**
     * The first pass counts the bones whose attachment size is nonzero, and the second pass
     * records their numbers in bone order. When there are none, no new array is made.
     */
    private void countAttachments() {
        this.attachmentCount = 0;

        for (int i = 0; i < this.boneCount; i++) {
            short offset = modelData[i];

            if (modelData[offset + 5] != 0) {
                this.attachmentCount++;
            }
        }

        if (this.attachmentCount != 0) {
            this.attachments = new int[this.attachmentCount];
            this.attachmentCursor = 0;

            for (int i = 0; i < this.boneCount; i++) {
                short offset = modelData[i];

                if (modelData[offset + 5] != 0) {
                    this.attachments[this.attachmentCursor++] = i;
                }
            }
        }
    }

    // Reads the animations of a category in order; a hash read ahead is kept until its entry comes up.
    public static final void loadAnimations(String name, int category) {
        DataInputStream stream = null;

        try {
            // Category 1 opens "/XmenH.cat", and its entries are named like "H_03" or "H_12".
            String path = "/Xmen" + categoryCodes[category] + ".cat";
            stream = new DataInputStream(path.getClass().getResourceAsStream(path));
            stream.readInt();
            stream.readInt();
            animations = new short[17][];
            loadedCount = 0;
            int expected = 0;

            for (int i = 0; i < 17; i++) {
                String fileName;

                if (i < 10) {
                    fileName = categoryCodes[category] + "_0" + i;
                } else {
                    fileName = categoryCodes[category] + "_" + i;
                }

                int hashCode = ("/" + fileName + ".bin").hashCode();

                // Zero means no hash is pending. A hash that does not match the current name is
                // kept, so entries must appear in the catalog in ascending index order.
                if (expected == 0) {
                    expected = stream.readInt();
                }

                if (hashCode == expected) {
                    animations[i] = readFrame(fileName, stream);
                    expected = 0;
                } else {
                    animations[i] = null;
                }

                // Counts the slots visited, 17 after a full pass; unloadAnimations clears only
                // these.
                loadedCount++;
            }

            stream.close();
        } catch (IOException e) {
            closeQuietly(stream);
        }
    }

    // Closes a stream that a read error left open; null when it never opened.
    private static void closeQuietly(InputStream stream) {
        try {
            if (stream != null) {
                stream.close();
            }
        } catch (IOException e) {
        }
    }

    /**
     * After this call, setFrame cannot run until loadAnimations fills the table again.
     */
    public static final void unloadAnimations() {
        for (int i = 0; i < loadedCount; i++) {
            animations[i] = null;
        }

        animations = null;
    }

    /**
     * Returns true when no frame is set, or when the time crossed either end of the animation on
     * this step.
     */
    public final boolean updateFrame() {
        if (this.frame == null) {
            return true;
        } else {
            boolean wrapped = false;
            // Speed 1024 is the normal rate, so a frame time of 50 at speed 512 advances 25 units.
            int step = FantasticFour.frameTime * this.speed >> 10;

            this.frameTime += this.forward ? step : -step;

            short frameCount = this.frame[0];

            // With 5 frames the end is 330. When looping, a time of 340 becomes 10; otherwise it
            // is held at 329, the last instant of the final frame.
            if (this.frameTime >= frameCount * 66) {
                if (this.looping) {
                    this.frameTime -= frameCount * 66;
                } else {
                    this.frameTime = frameCount * 66 - 1;
                }

                wrapped = true;

                // A step longer than a whole cycle can still be past the end after one
                // subtraction, so the time restarts at 0.
                if (this.frameTime >= frameCount * 66) {
                    this.frameTime = 0;
                }
            } else if (this.frameTime < 0) {
                if (this.forward) {
                    this.frameTime += frameCount * 66;
                } else {
                    this.frameTime = 0;
                }

                wrapped = true;
            }

            return wrapped;
        }
    }

    /**
     * Particle slots 0-19 are drawn behind the model and 20-29 in front. emitEffects must follow
     * renderModel because it samples the vertices that renderModel just wrote. The model is
     * mirrored when the owner's animState[2] is 1.
     */
    final void render(Graphics g) {
        this.graphics = g;
        this.mirrored = this.owner.animState[2] == 1;
        updateParticles(0, 20);
        this.renderModel(g, 0, this.frameTime, this.owner.x, this.owner.y, this.mirrored, false);
        emitEffects();
        updateParticles(20, 30);
    }

    public final void renderModel(Graphics graphics, int index, int time, int x, int y, boolean mirror, boolean unused) {
        if (this.frame == null) {
            return;
        } else if (time / 66 < this.frame[0]) {
            // Screen coordinates come back in fixed point with 10 fraction bits, so shifting right
            // by 10 gives pixels.
            int fixedX = GameLevel.toScreenX(x);
            int fixedY = GameLevel.toScreenY(y);
            int pixelX = fixedX >> 10;
            int pixelY = fixedY >> 10;

            // models outside the visible area are not drawn
            if (pixelX < 0 - (FantasticFour.centerX >> 2) || pixelX > FantasticFour.screenWidth + (FantasticFour.centerX >> 2)) {
                return;
            }

            // Vertically, a quarter of centerY is allowed above the top and a full screen height
            // below the bottom.
            if (pixelY < 0 - (FantasticFour.centerY >> 2) || pixelY > FantasticFour.screenHeight + FantasticFour.screenHeight) {
                return;
            }

            // Combines model scale and zoom; for example, scale 1024 at zoom 512 gives 512.
            int partScale = this.scale * GameLevel.zoomScale >> 10;
            int count = this.boneCount;
            // Start of the current frame's matrices; for example, 10 bones at frame 2 start at
            // index 82.
            int base = 4 * (count * (time / 66)) + 2;
            int span = 4 * count;
            int out = 0;
            int bone = 0;

            for (int i = base; i < base + span; i += 4) {
                int source = base + this.boneIndex[bone] * 4;
                boneMatrix[out + 0] = frame[source + 0] * partScale >> 10;
                boneMatrix[out + 1] = frame[source + 1] * partScale >> 10;
                boneMatrix[out + 2] = frame[source + 2] * partScale >> 10;
                boneMatrix[out + 3] = frame[source + 3] * partScale >> 10;

                // Negating entries 0 and 2 flips the x that computeBone and renderPart produce.
                if (mirror) {
                    boneMatrix[out + 0] = -boneMatrix[out + 0];
                    boneMatrix[out + 2] = -boneMatrix[out + 2];
                }

                out += 4;
                bone++;
            }

            // Root offsets are stored after all matrices, two per frame; for example, 5 frames, 10
            // bones and frame 2 give index 206.
            int rootOffset = 2 + this.frame[0] * this.boneCount * 4 + 2 * (time / 66);
            this.positions[this.drawOrder[0] * 2 + 0] = (mirror ? -this.frame[rootOffset + 0] : this.frame[rootOffset + 0]) * partScale >> 10;
            // y is negated so that positive data values go up on the screen.
            this.positions[this.drawOrder[0] * 2 + 1] = -this.frame[rootOffset + 1] * partScale >> 10;
            // Shifting by 3 puts the root on the same scale as vertices, which are also shifted
            // left by 3 before they are transformed.
            this.positions[this.drawOrder[0] * 2 + 0] <<= 3;
            this.positions[this.drawOrder[0] * 2 + 1] <<= 3;

            // Starts at 1 because drawOrder[0] was just placed from the root offset.
            for (int i = 1; i < count; i++) {
                short parent = modelData[modelData[this.drawOrder[i]] + 1];
                computeBone(graphics, this.drawOrder[i], parent, mirror);
            }

            // Resetting both cursors makes parts append vertices from slot 0 and attachment tips
            // fill the same position slots on every frame.
            this.vertexCursor = 0;
            this.attachmentCursor = 0;

            // Parts are drawn in bone-number order, so a face can refer to vertices only from a
            // lower-numbered part whose partStart is already set.
            for (int part = 0; part < count; part++) {
                renderPart(graphics, partScale, mirror, modelData, part, fixedX, fixedY);
            }
        } else {
            throw new ArrayIndexOutOfBoundsException("Specified frame for render_model is beyond the duration of the animation");
        }
    }

    /**
     * Takes the bone's offset from its record in fixed point, rotates it by the parent's matrix
     * with entries 1 and 3 negated for screen y, and adds the parent's position; the parent must
     * already be computed.
     */
    final void computeBone(Graphics graphics, int bone, int parent, boolean mirror) {
        int offsetX = modelData[modelData[bone] + 8] << 10;
        int offsetY = modelData[modelData[bone] + 9] << 10;
        int m00 = boneMatrix[parent * 4 + 0];
        int m01 = -boneMatrix[parent * 4 + 1];
        int m10 = boneMatrix[parent * 4 + 2];
        int m11 = -boneMatrix[parent * 4 + 3];
        this.positions[bone * 2 + 0] = (offsetX * m00 >> 10) + (offsetY * m10 >> 10);
        this.positions[bone * 2 + 1] = (offsetX * m01 >> 10) + (offsetY * m11 >> 10);
        this.positions[bone * 2 + 0] += this.positions[parent * 2 + 0];
        this.positions[bone * 2 + 1] += this.positions[parent * 2 + 1];
    }

    /**
     * Moves each 5-bit channel to the top of an 8-bit channel and adds opaque alpha; for example,
     * 0x7FFF becomes 0xFFF8F8F8.
     */
    private static int rgb555ToArgb(short color) {
        return ((color & 31744) << 9) + ((color & 992) << 6) + ((color & 31) << 3) + -16777216;
    }

    /**
     * Copies the part's vertex list into the buffers, transforms it by the bone's matrix and
     * position plus the model origin, then draws the optional circle, the faces and the optional
     * attachment. renderFlags is restored on exit.
     */
    public final void renderPart(Graphics graphics, int partScale, boolean mirror, short[] data, int bone, int originX, int originY) {
        if (partScale == 0) {
            return;
        } else {
            int savedFlags = this.renderFlags;
            int offset = data[bone];
            short attachDist = data[offset + 2];
            short circleSize = data[offset + 3];
            short attachSize = data[offset + 5];
            int primaryColor = rgb555ToArgb(data[offset + 4]);
            int secondaryColor = rgb555ToArgb(data[offset + 6]);
            short vertexCount = data[offset + 7];
            // Skips the 10-short record header to reach the vertex list.
            offset += 10;
            int cursor = this.vertexCursor;

            for (int v = 0; v < vertexCount; v++) {
                vertexX[cursor] = data[offset++] << 3;
                vertexY[cursor++] = data[offset++] << 3;
            }

            int boneX = this.positions[bone * 2 + 0];
            int boneY = this.positions[bone * 2 + 1];
            int baseX = boneX + originX;
            int baseY = boneY + originY;
            int m00 = boneMatrix[bone * 4 + 0];
            int m01 = -boneMatrix[bone * 4 + 1];
            int m10 = boneMatrix[bone * 4 + 2];
            int m11 = -boneMatrix[bone * 4 + 3];
            this.partStart[bone] = this.vertexCursor;

            int v;
            for (v = 0; v < vertexCount; v++) {
                int vx = vertexX[this.vertexCursor];
                int vy = vertexY[this.vertexCursor];
                // Shift has lower precedence than addition, so the whole sum is converted to
                // pixels.
                vertexX[this.vertexCursor] = baseX + (vx * m00 >> 10) + (vy * m10 >> 10) >> 10;
                vertexY[this.vertexCursor] = baseY + (vx * m01 >> 10) + (vy * m11 >> 10) >> 10;
                this.vertexCursor++;
            }

            if (this.overrideColor != 0) {
                primaryColor = this.overrideColor;
                secondaryColor = this.overrideColor;
            }

            if (circleSize != 0) {
                int cx = baseX >> 10;
                int cy = baseY >> 10;
                // The circle is centred on the bone and its diameter scales with partScale.
                int radius = circleSize * partScale >> 10;

                if ((this.renderFlags & 1) != 0) {
                    graphics.setColor(primaryColor);
                    graphics.fillArc(cx - (radius >> 1), cy - (radius >> 1), radius, radius, 0, 360);
                }
            }

            // The face list follows the vertices: a count, then for each face a colour, a point
            // count and point indices.
            int index = offset;
            short faceCount = data[index++];

            for (v = 0; v < faceCount; v++) {
                int color = rgb555ToArgb(data[index++]);
                if (this.overrideColor != 0) {
                    color = this.overrideColor;
                } else if (GameLevel.player.kind == 1 && color == -524040) {
                    if (GameLevel.player.state != 9) {
                        color = GameLevel.playerPulseColor;
                    } else {
                        color = -16777216;
                    }
                }

                short pointCount = data[index++];
                int partBase = this.partStart[bone];

                // negative indices refer to a vertex of another part: (part + 1) << 8 | vertex
                for (int p = 0; p < pointCount; p++) {
                    short idx;
                    if ((idx = data[index++]) < 0) {
                        int neg = -idx;
                        // For example, -1029 is 4 << 8 | 5 negated, which selects vertex 5 of part
                        // 3.
                        int reference = this.partStart[(neg >> 8) - 1] + (neg & 255);
                        triX[p] = vertexX[reference];
                        triY[p] = vertexY[reference];
                    } else {
                        int vi = idx + partBase;
                        triX[p] = vertexX[vi];
                        triY[p] = vertexY[vi];
                    }
                }

                // Only the first three points are filled; the outline below uses every point.
                if ((this.renderFlags & 1) != 0) {
                    graphics.setColor(color);
                    graphics.fillTriangle(triX[0], triY[0], triX[1], triY[1], triX[2], triY[2]);
                }

                if ((this.renderFlags & 4) != 0) {
                    graphics.setColor(GameLevel.playerPulseColor);
                    drawPolyline(graphics, triX, triY, pointCount, 1);
                    graphics.setStrokeStyle(0);
                }
            }

            if (attachSize != 0) {
                int ax = this.positions[bone * 2 + 0];
                int ay = this.positions[bone * 2 + 1];
                // The tip lies attachDist along the bone's negated second matrix column and is
                // stored after the bone positions; for example, the second attachment of a 10-bone
                // model goes to slot 22.
                int tipX = ax + -m10 * attachDist;
                int tipY = ay + -m11 * attachDist;
                int slot = (this.boneCount + this.attachmentCursor) * 2;
                this.positions[slot + 0] = tipX;
                this.positions[slot + 1] = tipY;
                this.attachmentCursor++;
                int cx = tipX + originX;
                int cy = tipY + originY;
                int px = cx >> 10;
                int py = cy >> 10;
                int radius = attachSize * partScale >> 10;

                if ((this.renderFlags & 1) != 0) {
                    graphics.setColor(secondaryColor);
                    graphics.fillArc(px - (radius >> 1), py - (radius >> 1), radius, radius, 0, 360);
                }
            }

            this.renderFlags = savedFlags;
            return;
        }
    }

    /**
     * Draws one part, whose record is at data[0], at a world position, rotated by angle and scaled
     * by partScale and zoom. It resets the shared vertex buffers, so it overwrites the vertices of
     * the last model drawn. Its faces use only direct indices, and colorMode 1 paints every face
     * one fixed colour.
     */
    public static final void drawSpriteFrame(Graphics graphics, int partScale, boolean mirror, short[] data, int worldX, int worldY, int angle, int flags, int colorMode) {
        if (partScale == 0) {
            return;
        }

        int offset = data[0];
        short vertexCount = data[offset + 7];
        offset += 10;
        vertexCursor = 0;

        int v;
        int cursor = 0;
        for (v = 0; v < vertexCount; v++) {
            vertexX[cursor] = data[offset++] << 3;
            vertexY[cursor++] = data[offset++] << 3;
        }

        int screenX = GameLevel.toScreenX(worldX);
        int screenY = GameLevel.toScreenY(worldY);
        int sinValue = GameLevel.sinFixed(angle);
        int cosValue = GameLevel.cosFixed(angle);
        int size = partScale * GameLevel.zoomScale >> 10;
        int sinScaled = sinValue * size >> 10;
        int cosX;
        int cosY = cosX = cosValue * size >> 10;
        int negSin = -sinScaled;

        if (mirror) {
            sinScaled = -sinScaled;
            cosX = -cosX;
        }

        partStart[0] = vertexCursor;

        for (v = 0; v < vertexCount; v++) {
            int vx = vertexX[vertexCursor];
            int vy = vertexY[vertexCursor];
            // The sine and cosine terms form a rotation; mirroring negates one of each pair of
            // terms.
            vertexX[vertexCursor] = screenX + (vx * sinScaled >> 10) + (vy * cosY >> 10) >> 10;
            vertexY[vertexCursor++] = screenY + (vx * cosX >> 10) + (vy * negSin >> 10) >> 10;
        }

        int index = offset;
        short faceCount = data[index++];

        for (v = 0; v < faceCount; v++) {
            int color = rgb555ToArgb(data[index++]);

            if (colorMode == 1) {
                color = -65536;
            }

            short pointCount = data[index++];
            int partBase = partStart[0];

            for (int p = 0; p < pointCount; p++) {
                int vi = data[index++] + partBase;
                triX[p] = vertexX[vi];
                triY[p] = vertexY[vi];
            }

            if ((flags & 1) != 0) {
                graphics.setColor(color);
                graphics.fillTriangle(triX[0], triY[0], triX[1], triY[1], triX[2], triY[2]);
            }
        }

    }

    /**
     * Clips to one 22x27 cell and offsets the sheet so that cell lands at (x, y); anchor 20 is TOP
     * | LEFT. The clip is then reset to the full 176x208 area.
     */
    public final void drawPortrait(Graphics graphics, int x, int y) {
        graphics.setClip(x, y, 22, 27);
        graphics.drawImage(this.image, x - this.spriteX, y - this.spriteY, 20);
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Runs only once: every slot gets zero ticks and kind -1, which marks it free.
     */
    static final void initParticles() {
        if (!particlesReady) {
            for (int i = 0; i < 30; i++) {
                particles[i * 8 + 7] = 0;
                particles[i * 8 + 0] = -1;
            }

            primarySlot = 0;
            secondarySlot = 0;
            spawnTick = 0;
            activeParticles = 0;
            particlesReady = true;
        }
    }

    /**
     * Five of every 16 calls take the primary cursor and the rest take the secondary one; both
     * walk the same 30 slots. Kind 0 is refused with -1 when its slot is busy, while other kinds
     * overwrite it. Returns the record's start index.
     */
    public static final int spawnParticle(int kind, int arg1, int arg2) {
        spawnTick++;

        int slot;
        if ((spawnTick & 15) < 5) {
            slot = primarySlot++ % 30;
        } else {
            slot = secondarySlot++ % 30;
        }

        int base = slot * 8;
        if (kind == 0 && particles[base + 0] != -1) {
            return -1;
        } else {
            particles[base + 0] = kind;
            particles[base + 1] = arg1;
            particles[base + 2] = arg2;

            if (kind == 0) {
                if (GameLevel.player.state == 9) {
                    particles[base + 5] = 16 + (GameLevel.nextRandomByte() & 7);
                } else {
                    particles[base + 5] = GameLevel.nextRandomByte() & 7;
                }

                particles[base + 4] = particles[base + 3] = 0;
                particles[base + 6] = baseLife;
                // Masking with 5 keeps bits 0 and 2, so the life is 7, 8, 11 or 12 ticks.
                particles[base + 7] = 7 + (GameLevel.nextRandomByte() & 5);
            } else if (kind == 1) {
                // For example, arg1 = 13 at zoom 1024 gives size 17 + 3 = 20.
                int size = (17 + arg1 % 5) * GameLevel.zoomScale >> 10;
                particles[base + 3] = GameLevel.nextRandomByte() - 128 << 4;
                particles[base + 4] = -GameLevel.nextRandomByte() << 1;
                particles[base + 5] = 8 + (GameLevel.nextRandomByte() & 7);
                particles[base + 6] = size;
                particles[base + 7] = 8 + base % 9;
            } else if (kind == 2) {
                int size = (17 + arg1 % 5) * GameLevel.zoomScale >> 10;
                particles[base + 3] = GameLevel.nextRandomByte() - 128 << 7;
                particles[base + 4] = GameLevel.nextRandomByte() << 5;
                particles[base + 5] = 16 + (GameLevel.nextRandomByte() & 7);
                particles[base + 6] = size;
                particles[base + 7] = 10 + base % 9;
            } else if (kind == 3) {
                int size = (17 + arg1 % 5) * GameLevel.zoomScale >> 10;
                particles[base + 3] = GameLevel.nextRandomByte() - 128 << 8;
                particles[base + 4] = GameLevel.nextRandomByte() - 128 << 8;
                particles[base + 5] = 24 + (GameLevel.nextRandomByte() & 7);
                particles[base + 6] = size;
                particles[base + 7] = 10 + base % 9;
            }

            activeParticles++;
            return base;
        }
    }

    /**
     * Picks two random vertices from the last model draw, for example vertex 30 of 120 for a
     * random value of 64. It turns each vertex back into world coordinates by removing the screen
     * centre, dividing by zoom and adding the camera, then spawns a kind 0 particle there.
     */
    final void emitEffects() {
        if ((this.renderFlags & 8) == 0) {
            return;
        }

        for (int i = 0; i < 2; i++) {
            int random = GameLevel.nextRandomByte();
            int index = this.vertexCursor * random >> 8;
            int vx = vertexX[index];
            int vy = vertexY[index];
            int screenDx = GameLevel.divFixed((vx << 10) - (FantasticFour.centerX << 10), GameLevel.zoomScale);
            int screenDy = GameLevel.divFixed((vy << 10) - (FantasticFour.centerY << 10), GameLevel.zoomScale);

            spawnParticle(0, screenDx + GameLevel.cameraX, -(screenDy - GameLevel.cameraY));
        }

    }

    /**
     * Updates slots from 'from' up to 'to', not including 'to'. Each particle is drawn at the
     * position it had before this step's movement.
     */
    final void updateParticles(int from, int to) {
        int index = from;
        int base = from * 8;

        while (index < to) {
            if (particles[base + 7] > 0) {
                int life = particles[base + 6];
                int kind = particles[base + 0];
                int x = particles[base + 1];
                int y = particles[base + 2];


                graphics.setColor(palette[particles[base + 5]]);
                int screenX;
                int size;

                if (kind == 0) {
                    // On level 1, kind 0 does not rise and does not shrink.
                    if (GameLevel.levelNumber != 1) {
                        particles[base + 2] += riseSpeed;
                        particles[base + 6] += shrinkRate;
                    }

                    particles[base + 1] += particles[base + 3];
                    particles[base + 2] += particles[base + 4];
                    screenX = GameLevel.toScreenX(x) >> 10;
                    int screenY = GameLevel.toScreenY(y) >> 10;

                    // The size scales with zoom and is at least 1 pixel; sizes above 2 are drawn
                    // as circles and smaller ones as squares.
                    if ((size = life * GameLevel.zoomScale >> 10) < 1) {
                        size = 1;
                    }

                    if (size > 2) {
                        graphics.fillArc(screenX - (size >> 1), screenY - (size >> 1), size, size, 0, 360);
                    } else {
                        graphics.fillRect(screenX - (size >> 1), screenY - (size >> 1), size, size);
                    }

                    // A kind 0 particle ends when it has shrunk to 2 or less, or when its ticks
                    // run out.
                    if (particles[base + 6] <= 2) {
                        particles[base + 7] = 0;
                        activeParticles--;
                        particles[base + 0] = -1;
                    } else if (--particles[base + 7] <= 0) {
                        activeParticles--;
                        particles[base + 0] = -1;
                    }
                } else {
                    if (kind != 2) {
                        // All kinds except 2 accelerate by gravity each update.
                        particles[base + 4] += GameLevel.gravity;
                    }

                    particles[base + 1] += particles[base + 3];
                    particles[base + 2] += particles[base + 4];
                    screenX = GameLevel.toScreenX(x) >> 10;
                    int screenY = GameLevel.toScreenY(y) >> 10;

                    if (life < 1) {
                        life = 1;
                    }

                    if (life > 2) {
                        graphics.fillArc(screenX - (life >> 1), screenY - (life >> 1), life, life, 0, 360);
                    } else {
                        graphics.fillRect(screenX - (life >> 1), screenY - (life >> 1), life, life);
                    }

                    if (--particles[base + 7] <= 0) {
                        particles[base + 0] = -1;
                        activeParticles--;
                    }
                }
            } else {
                // A slot with no remaining ticks is marked free.
                particles[base + 0] = -1;
            }

            index++;
            base += 8;
        }
    }

    /**
     * Draws a closed outline by also joining the last point back to the first, so count must be at
     * least 1.
     */
    private static void drawPolyline(Graphics graphics, int[] xs, int[] ys, int count, int strokeStyle) {
        graphics.setStrokeStyle(strokeStyle);

        for (int i = 0; i < count - 1; i++) {
            graphics.drawLine(xs[i + 0], ys[i + 0], xs[i + 1], ys[i + 1]);
        }

        graphics.drawLine(xs[count - 1], ys[count - 1], xs[0], ys[0]);
    }

}
