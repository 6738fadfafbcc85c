/*
 * Models one creature in a chain of creatures that travel along linked Route segments. Each
 * creature has up to six sprite slots, and its bit mask records which slots are filled. Neighbours
 * are joined through prev and next. Lifetime works as a distance budget: a node placed behind
 * another starts 22 units lower, advance spends lifetime while moving forward, and moveBack gives
 * it back while reversing. Position is read from Route.points, indexed by progress within the
 * current segment; moveBack marks the creature as its segment's occupant and advance clears that
 * mark. matchesMask, canMerge and isReady decide when two creatures combine, merge pools their
 * slots and chain counters, and draw paints the filled slots around the position.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class Creature implements Entity {
    public int spriteId;
    /**
     * Values below 100 are ordinary kinds whose number is also the sprite frame; 100 and above are
     * special kinds, but matchesMask and isReady treat 104 and 107 like ordinary kinds.
     */
    public int type;
    /**
     * For ordinary kinds, bit n stands for slot n, so 63 means all six slots are filled.
     */
    public byte mask;
    /**
     * Slot of the single sprite a one-colour creature shows; draw reads it only while slotCount is
     * 1, so the -1 left by the six-slot constructor is never used there.
     */
    public int activeSlot;
    public Sprite[] sprites;
    public Route path;
    public int posX, posY;
    /**
     * Index of the current point within path; it counts down while travelling a backward segment.
     */
    public int progress;
    public Creature prev, next;
    public boolean blinking;
    /**
     * Distance budget; while it is negative the creature is neither moved by advance nor painted
     * by draw.
     */
    public int lifetime;
    public int frame;
    /**
     * chainCount counts successive merges, and maxChain keeps the highest chainCount reached.
     */
    public int chainCount, maxChain;
    public Creature linkedTo;
    /**
     * Number of filled sprite slots: 1 for a fresh single creature, 6 for a complete one.
     */
    public int slotCount;
    /**
     * Counts only creatures built with the four-argument constructor.
     */
    public static int instanceCount;
    public static final byte[] bitIndex = {0, 1, 2, 3, 4, 5};
    public static final int[] slotSpriteIds = {20, 19, 18, 44, 43, 46};
    public static final int[] altSlotSpriteIds = {88, 87, 85, 86, 84, 83};
    public Sprite shadowSprite;

    /**
     * Builds a complete creature with all six slots filled and mask 63; it gets no route and no
     * shadow sprite, and it is not counted in instanceCount.
     */
    public Creature(final int type) {
        this.activeSlot = -1;
        this.sprites = new Sprite[6];
        this.shadowSprite = null;
        this.spriteId = 0;
        this.prev = null;
        this.next = null;
        this.posX = 0;
        this.posY = 0;
        this.progress = 0;
        this.blinking = false;
        this.frame = 0;
        this.chainCount = 0;
        this.maxChain = 0;
        this.slotCount = 6;
        this.lifetime = 1;
        this.type = type;
        this.mask = 63;
        // Type 107 uses the alternate sprite set and takes its frame from Stage.selectedColor:
        // values 1, 2, 4, 8 and 16 map to frames 1, 2, 3, 0 and 4, and any other value keeps frame
        // 0.
        if (type == 107) {
            int frameIndex = 0;
            switch (Stage.selectedColor) {
                case 1: {
                    frameIndex = 1;
                    break;
                }
                case 2: {
                    frameIndex = 2;
                    break;
                }
                case 4: {
                    frameIndex = 3;
                    break;
                }
                case 8: {
                    frameIndex = 0;
                    break;
                }
                case 16: {
                    frameIndex = 4;
                    break;
                }
            }
            for (int s = 0; s < 6; ++s) {
                (this.sprites[s] = new Sprite(altSlotSpriteIds[s])).setFrame(frameIndex);
                this.sprites[s].setAnchor(this.sprites[s].getWidth() / 2, this.sprites[s].getHeight() / 2);
            }
        } else {
            // All other types use the regular sprite set, with the type number as the frame.
            for (int s = 0; s < 6; ++s) {
                (this.sprites[s] = new Sprite(Creature.slotSpriteIds[s])).setFrame(type);
                this.sprites[s].setAnchor(this.sprites[s].getWidth() / 2, this.sprites[s].getHeight() / 2);
            }
        }
    }

    // Creates a creature behind this one; a zero lifetime places it 22 units back
    public final Creature append(final int type, final byte color, int lifetime, final int routeIndex) {
        // Example: with this.lifetime at 100, a zero argument gives the new creature a lifetime of
        // 78.
        if (lifetime == 0) {
            lifetime = this.lifetime - 22;
        }
        final Creature appended = new Creature(type, color, lifetime, routeIndex);
        this.next = appended;
        appended.prev = this;
        return appended;
    }

    /**
     * Splices a new creature in right after this one and moves it and every later node back by 22
     * lifetime units, which opens a 22-unit gap behind this node. The lifetime argument is passed
     * to the constructor but then overwritten with this.lifetime. Example: this at 100 with a
     * successor at 78 gives the new node 78 and the old successor 56.
     */
    public final void insertAfter(final int type, final byte color, final int lifetime, final int routeIndex) {
        final Creature inserted = new Creature(type, color, lifetime, routeIndex);
        final Creature oldNext = this.next;
        inserted.lifetime = this.lifetime;
        inserted.next = oldNext;
        inserted.prev = this;
        this.next = inserted;
        if (oldNext != null) {
            oldNext.prev = inserted;
        }
        for (Creature node = inserted; node != null; node = node.next) {
            node.lifetime -= 22;
        }
    }

    /**
     * Moves the creature up to 16 units forward along its route and spends the same amount of
     * lifetime. Crossing the end of a segment carries the overshoot into path.next; if that
     * segment runs backward, the carried amount is mirrored as length - overshoot - 1. Every path
     * through the method returns true, including when lifetime goes negative or the route ends; in
     * both of those cases the position is left unchanged.
     */
    public final boolean advance(int step) {
        if (step > 16) {
            step = 16;
        }
        this.lifetime -= step;
        if (this.lifetime < 0) {
            return true;
        }
        this.path.occupant = null;
        if (!this.path.forward) {
            this.progress -= step;
            if (this.progress < 0) {
                // On a backward segment the overshoot is the negated value: progress 3 with step 5
                // gives -2, which is carried as 2.
                this.progress = -this.progress;
                if (this.path.next == null) {
                    return true;
                }
                this.path = this.path.next;
                if (!this.path.forward) {
                    this.progress = this.path.length - this.progress - 1;
                }
            }
        } else {
            this.progress += step;
            // Example: a forward segment of length 50 at progress 45 with step 10 reaches 55, an
            // overshoot of 5. If the next segment runs backward with length 40, progress becomes
            // 34.
            if (this.progress >= this.path.length) {
                this.progress -= this.path.length;
                if (this.path.next == null) {
                    return true;
                }
                this.path = this.path.next;
                if (!this.path.forward) {
                    this.progress = this.path.length - this.progress - 1;
                }
            }
        }
        final int offset = this.path.getPointOffset();
        final int count = this.path.getPointCount();
        // Points are stored as x,y pairs starting at the segment's offset, so point p sits at
        // offset + 2p. An index outside the segment's point count places the creature at (0, 0).
        if (this.progress < count && this.progress >= 0) {
            this.posX = this.path.originX + Route.points[(this.progress << 1) + offset];
            this.posY = this.path.originY + Route.points[(this.progress << 1) + offset + 1];
        } else {
            this.posX = 0;
            this.posY = 0;
        }
        return true;
    }

    /**
     * Moves the creature up to 11 units back toward the start of its route and returns that much
     * lifetime. A six-slot creature, or a step of 0, stays where it is. Returns false only when
     * backing past the start of a segment marked isFirst, and in that case progress is left
     * outside the segment. Every other case returns true.
     */
    public final boolean moveBack(int step) {
        // Marks the segment as held whenever lifetime is positive, even when no movement follows.
        if (this.lifetime > 0) {
            this.path.occupant = this;
        }
        if (this.slotCount == 6) {
            return true;
        }
        if (step != 0) {
            if (step > 11) {
                step = 11;
            }
            this.lifetime += step;
            if (this.lifetime < 0) {
                return true;
            }
            // Reversing on a backward segment raises progress. Passing its length moves the
            // creature to path.previous, mirrors the overshoot if that segment runs forward, and
            // hands the occupant mark over.
            if (!this.path.forward) {
                this.progress += step;
                if (this.progress >= this.path.length) {
                    if (this.path.isFirst) {
                        return false;
                    }
                    this.progress -= this.path.length;
                    this.path.occupant = null;
                    this.path = this.path.previous;
                    this.path.occupant = this;
                    if (this.path.forward) {
                        this.progress = this.path.length - this.progress - 1;
                    }
                }
            } else {
                this.progress -= step;
                if (this.progress < 0) {
                    if (this.path.isFirst) {
                        return false;
                    }
                    this.progress = -this.progress;
                    this.path.occupant = null;
                    this.path = this.path.previous;
                    this.path.occupant = this;
                    if (this.path.forward) {
                        this.progress = this.path.length - this.progress - 1;
                    }
                }
            }
            // Negative progress is floored at 0 before the point pair is read.
            if (this.progress < 0) {
                this.progress = 0;
            }
            final int offset = this.path.getPointOffset();
            this.posX = this.path.originX + Route.points[offset + (this.progress << 1)];
            this.posY = this.path.originY + Route.points[offset + (this.progress << 1) + 1];
            this.path.occupant = this;
        }
        return true;
    }

    /**
     * Paints one sprite at the position when slotCount is 1. With more slots, it paints each
     * filled slot shifted by Offsets.slotOffsetX/Y, and draws the shadow at the centre while slot
     * 0 is empty. Blinking flips visibility after each paint; without blinking the sprite is set
     * visible again. Type 104 steps all its slots through frames 0 to 3 on every call, even while
     * lifetime is negative and nothing is painted.
     */
    public final void draw(final Graphics graphics) {
        if (this.type == 104) {
            if (++this.frame >= 4) {
                this.frame = 0;
            }
            for (int i = 0; i < 6; ++i) {
                if (this.sprites[i] != null) {
                    this.sprites[i].setFrame(this.frame);
                }
            }
        }
        if (this.lifetime < 0) {
            return;
        }
        if (this.slotCount == 1) {
            this.sprites[this.activeSlot].setPosition(this.posX, this.posY);
            this.sprites[this.activeSlot].paint(graphics);
            if (this.blinking) {
                this.sprites[this.activeSlot].setVisible(!this.sprites[this.activeSlot].isVisible());
            } else {
                this.sprites[this.activeSlot].setVisible(true);
            }
            if (this.shadowSprite != null) {
                this.shadowSprite.setVisible(false);
            }
        } else if (this.slotCount > 1) {
            if (this.sprites[0] == null) {
                this.shadowSprite.setVisible(true);
                this.shadowSprite.setPosition(this.posX, this.posY);
                this.shadowSprite.paint(graphics);
            }
            for (int j = 0; j < 6; ++j) {
                if (this.sprites[j] != null) {
                    this.sprites[j].setPosition(this.posX + Offsets.slotOffsetX[j], this.posY + Offsets.slotOffsetY[j]);
                    this.sprites[j].paint(graphics);
                    if (this.blinking) {
                        this.sprites[j].setVisible(!this.sprites[j].isVisible());
                    } else {
                        this.sprites[j].setVisible(true);
                    }
                }
            }
        }
    }

    /**
     * Tells whether a creature holding the slots in bits can combine with this one. Ordinary
     * kinds, 104 and 107 match only when no slot overlaps: mask 3 (slots 0 and 1) matches bits 4
     * but not bits 2. Types 101 and 102 match whenever bits differs from mask, 103, 105 and 106
     * always match, and any other type of 100 or more never does.
     */
    public final boolean matchesMask(final byte bits) {
        final int masked = bits & this.mask;
        return (this.type >= 100 && this.type != 104 && this.type != 107) ? ((this.type != 102 && this.type != 101) ? (this.type == 103 || this.type == 105 || this.type == 106) : (bits != this.mask)) : (masked == 0);
    }

    /**
     * Special kinds are complete with two slots, while ordinary kinds, 104 and 107 need all six.
     */
    public final boolean isReady() {
        return (this.type >= 100 && this.type != 104 && this.type != 107) ? (this.slotCount == 2) : (this.slotCount == 6);
    }

    /**
     * Equal types always merge. Type 104 merges with any type below 100 in either order, and a
     * 103, 105 or 106 on either side merges with anything. Other pairs, such as 104 with 107, do
     * not merge.
     */
    public final boolean canMerge(final Creature creature) {
        return this.type == creature.type || ((this.type == 104) ? (creature.type < 100) : ((creature.type == 104) ? (this.type < 100) : ((this.type == 103 || creature.type == 103) || ((this.type == 105 || creature.type == 105) || (this.type == 106 || creature.type == 106)))));
    }

    /**
     * Fills the lowest empty slot with a sprite in this type's frame and sets its mask bit; with
     * slots 0 and 1 filled, it fills slot 2 and adds 4 to mask. At least one slot must be empty,
     * because the search stops only at a null entry.
     */
    public final void addSlot() {
        int n = 0;
        while (this.sprites[n] != null) {
            ++n;
        }
        this.sprites[n] = new Sprite(Creature.slotSpriteIds[n]);
        this.sprites[n].setFrame(this.type);
        this.sprites[n].setAnchor(this.sprites[n].getWidth() / 2, this.sprites[n].getHeight() / 2);
        ++this.slotCount;
        this.mask |= 1 << Creature.bitIndex[n];
    }

    /**
     * Absorbs creature into this one. Sprites are combined slot by slot, slotCount is summed, mask
     * bits are ORed, the absorbed creature gives up its segment's occupant mark, and the chain
     * counters continue from the higher of the two. When this is 104 and the other is not, this
     * takes the other's type, rebuilds its own sprites in that type's frames, then takes over the
     * other's sprites. When the other is 104, its slots are recreated here as new sprites in this
     * type's frames.
     */
    public final void merge(final Creature creature) {
        if (this.type == 104 && creature.type != 104) {
            this.type = creature.type;
            for (int i = 0; i < this.sprites.length; ++i) {
                if (this.sprites[i] != null) {
                    (this.sprites[i] = new Sprite(Creature.slotSpriteIds[i])).setFrame(this.type);
                    this.sprites[i].setAnchor(this.sprites[i].getWidth() / 2, this.sprites[i].getHeight() / 2);
                }
                if (creature.sprites[i] != null) {
                    this.sprites[i] = creature.sprites[i];
                }
            }
            this.slotCount += creature.slotCount;
            this.mask |= creature.mask;
        } else if (creature.type == 104 && this.type != 104) {
            for (int j = 0; j < this.sprites.length; ++j) {
                if (creature.sprites[j] != null) {
                    (this.sprites[j] = new Sprite(Creature.slotSpriteIds[j])).setFrame(this.type);
                    this.sprites[j].setAnchor(this.sprites[j].getWidth() / 2, this.sprites[j].getHeight() / 2);
                }
            }
            this.slotCount += creature.slotCount;
            this.mask |= creature.mask;
        } else {
            // In every other case the other creature's sprite objects are placed in the same
            // slots, so both creatures refer to the same objects.
            for (int k = 0; k < this.sprites.length; ++k) {
                if (creature.sprites[k] != null) {
                    this.sprites[k] = creature.sprites[k];
                }
            }
            this.slotCount += creature.slotCount;
            this.mask |= creature.mask;
        }
        creature.path.occupant = null;
        // Example: this at chain 1 with max 2, merged with a creature at chain 3 with max 3, ends
        // with chain 4 and max 4.
        if (creature.maxChain > this.maxChain) {
            this.maxChain = creature.maxChain;
        }
        if (creature.chainCount > this.chainCount) {
            this.chainCount = creature.chainCount;
        }
        ++this.chainCount;
        if (this.chainCount > this.maxChain) {
            this.maxChain = this.chainCount;
        }
    }

    public final void setPosition(final int posX, final int posY) {
        this.posX = posX;
        this.posY = posY;
    }

    /**
     * Builds a single-slot creature of one colour on the route at routeIndex and counts it in
     * instanceCount. For ordinary kinds, 104 and 107 the colour picks both the mask bit and the
     * slot. Ordinary kinds use their type as the frame and 104 always uses frame 0. Type 107 uses
     * the alternate sprite set, taking its frame from Stage.instance.activeColor with the same 1,
     * 2, 4, 8, 16 mapping as the six-slot constructor.
     */
    public Creature(final int type, final byte color, final int lifetime, final int routeIndex) {
        this.activeSlot = -1;
        this.sprites = new Sprite[6];
        this.shadowSprite = null;
        this.spriteId = 0;
        this.prev = null;
        this.next = null;
        this.posX = 0;
        this.posY = 0;
        this.progress = 0;
        this.blinking = false;
        this.frame = 0;
        this.chainCount = 0;
        this.maxChain = 0;
        ++Creature.instanceCount;
        this.lifetime = lifetime;
        this.type = type;
        // For colour 64, Java reduces the int shift count mod 32, so the mask becomes 1.
        this.mask = (byte) (1 << color);
        this.path = Stage.instance.getRoute(routeIndex);
        int slot = 0;
        int frameIndex = 0;
        if (type < 100) {
            slot = color;
            this.spriteId = Creature.slotSpriteIds[slot];
            frameIndex = type;
        } else if (type == 107) {
            slot = color;
            this.spriteId = Creature.altSlotSpriteIds[slot];
            switch (Stage.instance.activeColor) {
                case 1: {
                    frameIndex = 1;
                    break;
                }
                case 2: {
                    frameIndex = 2;
                    break;
                }
                case 4: {
                    frameIndex = 3;
                    break;
                }
                case 8: {
                    frameIndex = 0;
                    break;
                }
                case 16: {
                    frameIndex = 4;
                    break;
                }
            }
        } else if (type == 104) {
            slot = color;
            this.spriteId = Creature.slotSpriteIds[slot];
            frameIndex = 0;
        } else if (type >= 100) {
            frameIndex = 0;
            slot = 0;
            this.spriteId = 29;
            switch (type) {
                case 103: {
                    frameIndex = 2;
                    break;
                }
                case 105: {
                    frameIndex = 5;
                    break;
                }
                case 106: {
                    frameIndex = 6;
                    break;
                }
                case 101: {
                    frameIndex = 3;
                    if (color == 64) {
                        frameIndex = 4;
                        slot = 1;
                        break;
                    }
                    break;
                }
                case 102: {
                    frameIndex = 0;
                    if (color == 64) {
                        frameIndex = 1;
                        slot = 1;
                        break;
                    }
                    break;
                }
            }
        }
        // Only ordinary kinds, 104 and 107 get a shadow sprite, which draw uses when slot 0 is
        // empty and there are several slots.
        if (type < 100 || type == 107 || type == 104) {
            (this.shadowSprite = new Sprite(45)).setAnchor(this.shadowSprite.getWidth() / 2, this.shadowSprite.getHeight() / 2);
        }
        (this.sprites[slot] = new Sprite(this.spriteId)).setFrame(frameIndex);
        this.sprites[slot].setPosition(0, 0);
        this.sprites[slot].setAnchor(this.sprites[slot].getWidth() / 2, this.sprites[slot].getHeight() / 2);
        // With activeSlot set and slotCount at 1, draw paints just this sprite.
        this.activeSlot = slot;
        this.slotCount = 1;
    }

    /**
     * Only chainCount is reset; maxChain keeps its peak.
     */
    public final void resetChain() {
        this.chainCount = 0;
    }
}
