/*
 * Represents a severed head that is launched from a corpse entity, falls and tumbles under its own
 * simple physics, and stores enough of the owner's identity for a client renderer to draw the
 * right skin and helmet. The static factory create() seeds position, velocity, spin, owner data
 * and head item from a corpse and spawn state. Each tick then captures prevRoll, runs
 * tickGravity() for movement, and then runs tickRotation() for spin. Roll, spin rates, owner
 * fields and the head item live in tracked data (field_6011) and are saved to and loaded from NBT.
 * prevRoll and settledTicks are plain fields.
 */
package com.example.returnbydeath;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1304;
import net.minecraft.class_1313;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2596;
import net.minecraft.class_2602;
import net.minecraft.class_2604;
import net.minecraft.class_2940;
import net.minecraft.class_2943;
import net.minecraft.class_2945;
import net.minecraft.class_3532;

public class SubaruCorpseHeadEntity extends class_1297 {
    /**
     * Per-tick physics constants: gravity is subtracted from vertical motion while airborne, and
     * AIR_DRAG or GROUND_HORIZONTAL_DRAG then scales what is left.
     */
    private static final double GRAVITY_ACCELERATION = 0.08;
    private static final double AIR_DRAG = 0.98;
    private static final double GROUND_HORIZONTAL_DRAG = 0.55;
    /**
     * Serves two purposes: it cuts one horizontal axis to zero on the ground, and it is the bound
     * on method_37268() for the settle check in tickRotation().
     */
    private static final double STOPPED_VELOCITY_THRESHOLD = 0.003;
    /**
     * After this many consecutive settled ticks, the spin rates are zeroed and rotation stops
     * advancing.
     */
    private static final int MAX_ROTATION_SETTLE_TICKS = 8;

    /**
     * Every value the renderer needs is registered on the data tracker, so the client-side
     * renderer reads the values through the same getters as the server code.
     */
    private static final class_2940<Optional<UUID>> OWNER_UUID = class_2945.method_12791(SubaruCorpseHeadEntity.class, class_2943.field_13313);
    private static final class_2940<String> OWNER_NAME = class_2945.method_12791(SubaruCorpseHeadEntity.class, class_2943.field_13326);
    private static final class_2940<String> SKIN_TEXTURE_VALUE = class_2945.method_12791(SubaruCorpseHeadEntity.class, class_2943.field_13326);
    private static final class_2940<String> SKIN_TEXTURE_SIGNATURE = class_2945.method_12791(SubaruCorpseHeadEntity.class, class_2943.field_13326);
    private static final class_2940<class_1799> HEAD_STACK = class_2945.method_12791(SubaruCorpseHeadEntity.class, class_2943.field_13322);
    private static final class_2940<Float> ROLL = class_2945.method_12791(SubaruCorpseHeadEntity.class, class_2943.field_13320);
    private static final class_2940<Float> PITCH_VELOCITY = class_2945.method_12791(SubaruCorpseHeadEntity.class, class_2943.field_13320);
    private static final class_2940<Float> ROLL_VELOCITY = class_2945.method_12791(SubaruCorpseHeadEntity.class, class_2943.field_13320);

    /**
     * Holds the roll from the start of the current tick, so getRoll(tickDelta) can blend from it
     * to the roll after tickRotation().
     */
    private float prevRoll;
    /**
     * Counts consecutive ticks with the ground check true and low velocity. Any other tick resets
     * it to 0. It is saved in NBT so a reloaded head keeps its progress.
     */
    private int settledTicks;

    /**
     * The two flags are forced off here and are set off again every tick and after loading. This
     * keeps the flags off even if other code changes them.
     */
    public SubaruCorpseHeadEntity(class_1299<? extends SubaruCorpseHeadEntity> entityType, class_1937 world) {
        super(entityType, world);
        this.field_5960 = false;
        this.method_5875(false);
        this.method_5684(true);
    }

    /**
     * Spin is in degrees per tick. Pitch spin depends only on launch speed, while roll spin comes
     * from the profile. For example, a velocity of length 0.3 exceeds 0.25 and gives 4.5, and a
     * length of 0.2 gives 2.8.
     */
    public static SubaruCorpseHeadEntity create(
            SubaruCorpseEntity corpse,
            CorpseDetachedHeadPhysics.Profile headProfile,
            CorpseDetachedHeadPhysics.SpawnState spawn
    ) {
        SubaruCorpseHeadEntity head = new SubaruCorpseHeadEntity(ReturnByDeathMod.SUBARU_CORPSE_HEAD_ENTITY_TYPE, corpse.method_37908());
        head.method_5808(spawn.position().field_1352, spawn.position().field_1351, spawn.position().field_1350, spawn.yaw(), spawn.pitch());
        head.method_18799(spawn.velocity());
        double launchSpeed = spawn.velocity().method_1033();
        float pitchVelocity = launchSpeed > 0.25 ? 4.5F : 2.8F;
        head.setPitchVelocity(pitchVelocity);
        head.setRollVelocity(headProfile.rollVelocity());
        head.setRoll(spawn.roll());
        head.setOwner(corpse);
        // The head item is the corpse's item in the class_1304.field_6169 slot, passed through
        // method_7972 before it is stored.
        head.setHeadStack(corpse.getEquippedStack(class_1304.field_6169).method_7972());
        return head;
    }

    /**
     * These defaults are what a head shows before create() or NBT loading fills them in. An empty
     * owner UUID later leads the renderer to a fallback skin.
     */
    @Override
    protected void method_5693() {
        this.field_6011.method_12784(OWNER_UUID, Optional.empty());
        this.field_6011.method_12784(OWNER_NAME, "");
        this.field_6011.method_12784(SKIN_TEXTURE_VALUE, "");
        this.field_6011.method_12784(SKIN_TEXTURE_SIGNATURE, "");
        this.field_6011.method_12784(HEAD_STACK, class_1799.field_8037);
        this.field_6011.method_12784(ROLL, 0.0F);
        this.field_6011.method_12784(PITCH_VELOCITY, 0.0F);
        this.field_6011.method_12784(ROLL_VELOCITY, 0.0F);
    }

    public Optional<UUID> getOwnerUuid() {
        return this.field_6011.method_12789(OWNER_UUID);
    }

    public String getOwnerName() {
        return this.field_6011.method_12789(OWNER_NAME);
    }

    public String getSkinTextureValue() {
        return this.field_6011.method_12789(SKIN_TEXTURE_VALUE);
    }

    public String getSkinTextureSignature() {
        return this.field_6011.method_12789(SKIN_TEXTURE_SIGNATURE);
    }

    public class_1799 getHeadStack() {
        return this.field_6011.method_12789(HEAD_STACK);
    }

    public float getRoll() {
        return this.field_6011.method_12789(ROLL);
    }

    public float getRoll(float tickDelta) {
        // Blended as an angle, so a spin across the wrap point turns the short way.
        return class_3532.method_17821(tickDelta, this.prevRoll, getRoll());
    }

    @Override
    public float method_5695(float tickDelta) {
        // Pitch spins through the wrap point too, so it is blended the same way as roll.
        return class_3532.method_17821(tickDelta, this.field_6004, this.method_36455());
    }

    private void setRoll(float roll) {
        this.field_6011.method_12778(ROLL, class_3532.method_15393(roll));
    }

    private float getPitchVelocity() {
        return this.field_6011.method_12789(PITCH_VELOCITY);
    }

    private void setPitchVelocity(float pitchVelocity) {
        this.field_6011.method_12778(PITCH_VELOCITY, pitchVelocity);
    }

    private float getRollVelocity() {
        return this.field_6011.method_12789(ROLL_VELOCITY);
    }

    private void setRollVelocity(float rollVelocity) {
        this.field_6011.method_12778(ROLL_VELOCITY, rollVelocity);
    }

    private void setOwner(SubaruCorpseEntity corpse) {
        this.field_6011.method_12778(OWNER_UUID, corpse.getOwnerUuid());
        this.field_6011.method_12778(OWNER_NAME, corpse.getOwnerName());
        this.field_6011.method_12778(SKIN_TEXTURE_VALUE, corpse.getSkinTextureValue());
        this.field_6011.method_12778(SKIN_TEXTURE_SIGNATURE, corpse.getSkinTextureSignature());
        // The display name is set from the owner name, but the second call passes false.
        this.method_5665(class_2561.method_43470(getOwnerName()));
        this.method_5880(false);
    }

    private void setHeadStack(class_1799 stack) {
        this.field_6011.method_12778(HEAD_STACK, stack);
    }

    @Override
    public void method_5773() {
        super.method_5773();
        // Captured before tickRotation() changes roll, so render interpolation spans exactly one
        // tick of spin.
        this.prevRoll = getRoll();
        tickGravity();
        tickRotation();
    }

    private void tickGravity() {
        this.field_5960 = false;
        this.method_5875(false);
        class_243 motion = this.method_18798();

        // Gravity is added only while the ground check is false, so a resting head gets no
        // downward push.
        if (!this.method_24828()) {
            motion = motion.method_1031(0.0, -GRAVITY_ACCELERATION, 0.0);
        }

        // The move step uses the motion after gravity is applied. The ground check below then
        // reads the state after the move.
        this.method_5784(class_1313.field_6308, motion);
        class_243 nextMotion = motion;

        // On the ground, vertical motion is dropped and each horizontal axis is handled on its
        // own. For example, x = 0.1 becomes 0.055, while x = 0.002 is below 0.003 and becomes 0.
        if (this.method_24828()) {
            nextMotion = new class_243(
                    Math.abs(nextMotion.field_1352) < STOPPED_VELOCITY_THRESHOLD ? 0.0 : nextMotion.field_1352 * GROUND_HORIZONTAL_DRAG,
                    0.0,
                    Math.abs(nextMotion.field_1350) < STOPPED_VELOCITY_THRESHOLD ? 0.0 : nextMotion.field_1350 * GROUND_HORIZONTAL_DRAG
            );
        } else {
            // In the air, all three axes decay. For example, a falling y of -0.5 becomes -0.58
            // after gravity and about -0.568 after drag.
            nextMotion = nextMotion.method_1021(AIR_DRAG);
        }

        this.method_18799(nextMotion);
    }

    private void tickRotation() {
        // Settling needs both ground contact and the method_37268() velocity measure below the
        // threshold. On the 8th such tick in a row, the spin rates are cleared and this tick's
        // rotation is skipped.
        if (this.method_24828() && this.method_18798().method_37268() < STOPPED_VELOCITY_THRESHOLD) {
            this.settledTicks++;
            if (this.settledTicks >= MAX_ROTATION_SETTLE_TICKS) {
                setPitchVelocity(0.0F);
                setRollVelocity(0.0F);
                return;
            }
        } else {
            this.settledTicks = 0;
        }

        // Pitch and roll advance by their current rates before any damping, so a grounded head
        // still turns once more on each tick before settling.
        this.method_36457(class_3532.method_15393(this.method_36455() + getPitchVelocity()));
        this.setRoll(getRoll() + getRollVelocity());

        // Ground contact damps both spins by 28% per tick, so 4.5 becomes 3.24 and then about
        // 2.33. Airborne spin is never damped.
        if (this.method_24828()) {
            setPitchVelocity(getPitchVelocity() * 0.72F);
            setRollVelocity(getRollVelocity() * 0.72F);
        }
    }

    @Override
    protected void method_5749(class_2487 nbt) {
        // A missing OwnerUuid key yields an empty Optional. Absent string keys read as empty
        // strings and absent numbers read as 0.
        if (nbt.method_25928("OwnerUuid")) {
            this.field_6011.method_12778(OWNER_UUID, Optional.of(nbt.method_25926("OwnerUuid")));
        } else {
            this.field_6011.method_12778(OWNER_UUID, Optional.empty());
        }
        this.field_6011.method_12778(OWNER_NAME, nbt.method_10558("OwnerName"));
        this.field_6011.method_12778(SKIN_TEXTURE_VALUE, nbt.method_10558("SkinTextureValue"));
        this.field_6011.method_12778(SKIN_TEXTURE_SIGNATURE, nbt.method_10558("SkinTextureSignature"));
        this.field_6011.method_12778(ROLL, nbt.method_10583("Roll"));
        this.field_6011.method_12778(PITCH_VELOCITY, nbt.method_10583("PitchVelocity"));
        this.field_6011.method_12778(ROLL_VELOCITY, nbt.method_10583("RollVelocity"));
        this.settledTicks = nbt.method_10550("SettledTicks");
        // A missing HeadItem tag maps to class_1799.field_8037, the same value used as the default
        // in method_5693.
        this.field_6011.method_12778(HEAD_STACK, nbt.method_10545("HeadItem") ? class_1799.method_7915(nbt.method_10562("HeadItem")) : class_1799.field_8037);
        // Reapplied after loading so saved data does not bring those flags back on.
        this.field_5960 = false;
        this.method_5875(false);
    }

    @Override
    protected void method_5652(class_2487 nbt) {
        // Skin fields and the head item are written only when non-empty. The read side turns their
        // absence back into empty values.
        this.getOwnerUuid().ifPresent(uuid -> nbt.method_25927("OwnerUuid", uuid));
        nbt.method_10582("OwnerName", getOwnerName());
        if (!getSkinTextureValue().isEmpty()) {
            nbt.method_10582("SkinTextureValue", getSkinTextureValue());
        }
        if (!getSkinTextureSignature().isEmpty()) {
            nbt.method_10582("SkinTextureSignature", getSkinTextureSignature());
        }
        nbt.method_10548("Roll", getRoll());
        nbt.method_10548("PitchVelocity", getPitchVelocity());
        nbt.method_10548("RollVelocity", getRollVelocity());
        nbt.method_10569("SettledTicks", this.settledTicks);
        class_1799 headStack = getHeadStack();
        if (!headStack.method_7960()) {
            nbt.method_10566("HeadItem", headStack.method_7953(new class_2487()));
        }
    }

    @Override
    public class_2596<class_2602> method_18002() {
        return new class_2604(this);
    }

    /**
     * These four overrides return constants whatever the state. In particular, method_5640 accepts
     * any distance.
     */
    @Override
    public boolean method_5732() {
        return false;
    }

    @Override
    public boolean method_30948() {
        return false;
    }

    @Override
    public boolean method_31746() {
        return true;
    }

    @Override
    public boolean method_5640(double distance) {
        return true;
    }
}
