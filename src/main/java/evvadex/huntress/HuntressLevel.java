/*
 * Shows one help or rules page, chosen from the current profile level. loadLayout asks
 * helpPageForLevel for the page and loads only the sprites that page needs. onEnter shows that
 * same page through refresh and showPage, which set the text, visibility and positions for it.
 * Pages 0 and 13 start playRulesAnimation, which reschedules itself through GameState.timerService
 * every 6.7 seconds until the timers are cancelled. onInput steps through the foreword pages 14,
 * 15 and 0 in turn; on any other page it hands control to the navigator to advance the level.
 */
package evvadex.huntress;

import android.graphics.Canvas;
import android.graphics.Point;

import org.xmlpull.v1.XmlPullParserException;

import evvadex.engine.AnimatedSprite;
import evvadex.engine.ElementScreen;
import evvadex.engine.GameView;
import evvadex.engine.TextSprite;

/**
 * Help and rules screen. Each page number from 0 to 15 selects one entry of titles and
 * descriptions and one set of layout elements; showPage, loadLayout and loadPageLayout must all
 * agree on that numbering.
 */
public class HuntressLevel extends ElementScreen {
    /**
     * Offset from a k sprite's render position to its fire sprite: 24 to the left and 10 up.
     */
    private static final Point fireOffset = new Point(-24, -10);
    /**
     * Last page shown; onInput reads it to step through the foreword pages.
     */
    private int page = 0;
    /**
     * Name of the mosaic sprite that playRulesAnimation animates. showPage sets it only for pages
     * 0 and 13, and it keeps its value on every other page.
     */
    private String mosaicName = "mosaic";
    /**
     * Indexed by page number; pages 14 and 15 share the foreword title.
     */
    private final static String[] titles = new String[]{
            LocaleStrings.getString("main.rules"),
            LocaleStrings.getString("horizontal.stake"),
            LocaleStrings.getString("vertical.stake"),
            LocaleStrings.getString("holy.water"),
            LocaleStrings.getString("mercury"),
            LocaleStrings.getString("iron"),
            LocaleStrings.getString("magnesium"),
            LocaleStrings.getString("silver"),
            LocaleStrings.getString("silver.bullet"),
            LocaleStrings.getString("fireball"),
            LocaleStrings.getString("portal"),
            LocaleStrings.getString("earl.s.sanctuary"),
            LocaleStrings.getString("survival.mode"),
            LocaleStrings.getString("survival.rules"),
            LocaleStrings.getString("foreword"),
            LocaleStrings.getString("foreword"),
    };
    /**
     * Page text, indexed the same way as titles.
     */
    private final static String[] descriptions = new String[]{
            LocaleStrings.getString("exchange.signs.with.each.other.nin.order.to.destroy.a.combination.nof.3.or.more.signs.of.one.kind.nto.fight.against.evil.you.ll.use.nflasks.with.vampire.blood.you.nmust.collect.all.the.letters.before.nthe.black.blood.runs.out.nin.order.to.get.a.table"),
            LocaleStrings.getString("when.it.is.activated.nthe.whole.line.of.signs.nwill.be.destroyed.n.n.destroy.group.of.4.or.more.nsigns.to.get.a.bonus"),
            LocaleStrings.getString("when.it.is.activated.nthe.whole.column.of.signs.nwill.be.destroyed.n.n.destroy.group.of.4.or.more.nsigns.to.get.a.bonus"),
            LocaleStrings.getString("destroys.cross.of.signs.naround.it.n.n.destroy.group.of.4.or.more.nsigns.to.get.a.bonus"),
            LocaleStrings.getString("if.it.is.surrounded.by.2.or.nmore.signs.of.one.kind.nit.turns.into.a.sign.nof.that.kind.nafter.its.destruction.ntime.will.be.increased.n.n.destroy.group.of.4.or.more.nsigns.to.get.a.bonus"),
            LocaleStrings.getString("turns.sign.into.paralyzer.when.nit.is.destroyed.screen.will.be.ninactive.during.several.seconds.nyou.can.freely.exchange.nsigns.of.any.kind.n.n.destroy.group.of.4.or.more.nsigns.to.get.a.bonus"),
            LocaleStrings.getString("causes.chain.reaction.nwhen.this.sign.is.destroyed.nall.signs.of.this.kind.will.be.ndestroyed.as.well.n.n.destroy.group.of.4.or.more.nsigns.to.get.a.bonus"),
            LocaleStrings.getString("if.it.is.activated.nthree.random.bonuses.appear.n.n.destroy.group.of.4.or.more.nsigns.to.get.a.bonus"),
            LocaleStrings.getString("kills.8.creatures.non.the.battlefield.n.n.destroy.group.of.4.or.more.nsigns.to.get.a.bonus"),
            LocaleStrings.getString("finds.a.letter.on.the.nbattlefield.and.kills.two.ncreatures.just.below.it.n.n.destroy.group.of.4.or.more.nsigns.to.get.a.bonus"),
            LocaleStrings.getString("you.see.a.locked.portal.which.nwill.lead.you.to.the.next.county.nto.unlock.it.you.must.light.up.ncolumns.in.the.correct.order.nwrong.column.turns.of.nall.the.rest"),
            LocaleStrings.getString("at.last.you.are.in.the.heart.of.nthe.earl.s.sanctuary.you.have.nall.the.magic.tables.with.spells.nnow.you.have.to.put.them.ntogether.to.seal.up.an.infernal.ngateway.from.which.the.earl.ngets.his.power.over.the.dead.nyou.need.only.20.of.30.nexisting.spells.drag.them.into.nthe.magic.circle.one.by.one.nwrong.table.will.throw.away.one.nspell.from.the.circle.and.you.will.nhave.to.try.again.and.again.ndon.t.give.up.future.of.five.ncounties.depends.on.you"),
            LocaleStrings.getString("each.destroyed.sign.increases.nremained.game.time.by.1.2.sec.nif.all.blood.flasks.are.gathered.ntime.increases.by.3.minutes.ncross.is.available.time.rewards.ndecreases.gradually.and.the.game.nbecomes.harder.after.each.n500.points.a.new.bonus.nis.available.each.300.npoints.gives.a.new.level.of.nthe.pentagram.up.to.3.you.can.nuse.the.pentagram.or.wait.until.nthe.next.level.ngood.luck"),
            LocaleStrings.getString("exchange.signs.with.each.other.nto.destroy.a.combination.of.3.nor.more.creatures.of.one.kind.nto.fight.against.evil.you.have.nflasks.of.vampire.blood.you.nmust.kill.creatures.as.quickly.nas.possible.collect.small.nblood.flasks.to.get.more.time"),
            LocaleStrings.getString("in.the.history.of.five.counties.ncame.the.dark.times.people.fled.nfrom.their.settlements.lands.nbecame.infested.with.evil.spirits.nand.immortals.many.exorcists.nand.vampire.hunters.vanished.nin.the.struggle.against.the.evil.ndark.earl.was.the.root.nof.the.evil.lord.of.nthe.central.county.nwho.opened.ninternal.gates.nand.became.nthe.master.of.nimmortals"),
            LocaleStrings.getString("a.young.devilry.huntress.has.been.sent.to.put.an.end.to.the.earl.s.power.an.old.cleric.revealed.to.her.the.secret.about.the.immortals.every.dark.nest.holds.the.magic.tables.with.spells.once.created,.the.dark.earl.can.t.destroy.them.and.scatter.them.over.the.five.counties.dark.nests.exist.only.due.to.tables.collected.tables.can.cut.off.earl.s.power.armed.by.knowledge,.devilry.huntress.goes.to.the.counties.to.clear.lands.with.sacred.fire")
    };

    /**
     * Uses the same page number that loadLayout used to choose which sprites to load, so the name
     * lookups in showPage find their elements.
     */
    private void refresh() {
        showPage(helpPageForLevel());
    }


    /**
     * num indexes titles and descriptions, so it must be 0..15. Before the layout is loaded this
     * does nothing and page keeps its old value.
     */
    public void showPage(final int num) {
        // Keeps showPage from looking up sprites on a screen whose layout has not loaded.
        if (!isLoaded()) return;
        page = num;
        // In game mode 1 the label shows the score of the screen registered as "cardinal"; in any
        // other mode it shows the profile's camp_score. Appending "" turns the int into text.
        if (GameState.saveData.getSaveData().gameMode == 1) {
            ((TextSprite) getElementByName("label")).updateText(((CardinalGame) GameState.screenManager.getLevel("cardinal")).getScore() + "");
        } else {
            ((TextSprite) getElementByName("label")).updateText(GameState.saveData.getCurrentProfile().camp_score + "");
        }
        // Every page starts text1 at y 386, so the moveTo calls below slide it up to their target.
        // Page 14 then overrides the starting x to 45.
        getElementByName("text1").setPosition(160, 386);

        switch (num) {
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            // Bonus pages. k12 and k22 are hidden on all of them; only page 5 shows k22 and only
            // page 6 shows k12, both at (140, 117).
            case 9: {
                ((TextSprite) getElementByName("text1")).setAlign(1);
                getElementByName("k12").setVisible(false);
                getElementByName("k22").setVisible(false);
                switch (num) {
                    case 5: {
                        getElementByName("k22").setVisible(true);
                        getElementByName("k22").setPosition(140, 117);
                        break;
                    }
                    case 6: {
                        getElementByName("k12").setVisible(true);
                        getElementByName("k12").setPosition(140, 117);
                        break;
                    }
                }
                // The text stops at y 219 on these pages, lower than the y 98 or 114 used on the
                // others.
                getElementByName("text1").moveTo(160, 219, 1);
                // loadLayout loaded this page's animated sprite under the name "bkr_" + num. Page
                // 8 passes 3 as the second restart argument, where the other pages pass 1.
                if (num == 8) {
                    ((AnimatedSprite) getElementByName("bkr_" + num)).restart(20, 3, 0);
                } else {
                    ((AnimatedSprite) getElementByName("bkr_" + num)).restart(20, 1, 0);
                }
                break;
            }
            // Pages 10 and 11 only place the text; their portal or magic_circle sprite is shown as
            // the layout loaded it.
            case 10: {
                ((TextSprite) getElementByName("text1")).setAlign(1);
                getElementByName("text1").moveTo(160, 114, 1);
                break;
            }
            case 11: {
                ((TextSprite) getElementByName("text1")).setAlign(1);
                getElementByName("text1").moveTo(160, 98, 2);
                break;
            }
            case 12: {
                // Stops the timers, which ends the playRulesAnimation loop if one is running.
                // This page then hides every k, fire and mosaic sprite.
                GameState.timerService.cancelAll();
                getElementByName("flag").setVisible(true);
                getElementByName("dark_tower").setVisible(false);
                for (int i = 1; i < 7; i++) {
                    getElementByName("fire" + i).setVisible(false);
                }
                for (int i = 1; i < 3; i++) {
                    for (int j = 1; j < 4; j++) {
                        getElementByName("k" + i + j).setVisible(false);
                    }
                }
                getElementByName("mosaic").setVisible(false);
                getElementByName("mosaic_surv").setVisible(false);
                ((TextSprite) getElementByName("text1")).setAlign(1);
                getElementByName("flag").setScale(2, 2);
                getElementByName("flag").setColor(0.15f, 1, 1, 1);
                getElementByName("text1").moveTo(160, 98, 2);
                break;
            }
            // The main rules and survival rules pages show the full demo board: the flag, all six
            // k and fire sprites, and one mosaic.
            case 0:
            case 13: {
                ((TextSprite) getElementByName("text1")).setAlign(1);
                getElementByName("flag").setVisible(true);
                getElementByName("dark_tower").setVisible(false);
                for (int i = 1; i < 7; i++) {
                    getElementByName("fire" + i).setVisible(true);
                }
                for (int i = 1; i < 3; i++) {
                    for (int j = 1; j < 4; j++) {
                        getElementByName("k" + i + j).setVisible(true);
                    }
                }

                // Page 13 swaps in mosaic_surv. mosaicName records the choice so that
                // playRulesAnimation and its timer callbacks animate the visible mosaic.
                if (13 != num) {
                    mosaicName = "mosaic";
                    getElementByName("mosaic").setVisible(true);
                    getElementByName("mosaic_surv").setVisible(false);
                } else {
                    getElementByName("mosaic").setVisible(false);
                    getElementByName("mosaic_surv").setVisible(true);
                    mosaicName = "mosaic_surv";
                }
                getElementByName("flag").setScale(2, 2);
                getElementByName("flag").setColor(0.15f, 1, 1, 1);
                getElementByName("text1").moveTo(160, 98, 1);
                // These are the same slots playRulesAnimation resets to; k12 and k22 sit
                // swapped relative to their row.
                getElementByName("k11").setPosition(94, 291);
                getElementByName("k12").setPosition(138, 335);
                getElementByName("k13").setPosition(182, 291);
                getElementByName("k21").setPosition(94, 335);
                getElementByName("k22").setPosition(138, 291);
                getElementByName("k23").setPosition(182, 335);
                getElementByName(mosaicName).setPosition(138, 245);
                // Each fire sprite is offset by fireOffset from its k sprite. If k11 renders at
                // its set point (94, 291), fire1 lands at (70, 281).
                getElementByName("fire1").setPosition(getElementByName("k11").getRenderX() + fireOffset.x, getElementByName("k11").getRenderY() + fireOffset.y);
                getElementByName("fire2").setPosition(getElementByName("k12").getRenderX() + fireOffset.x, getElementByName("k12").getRenderY() + fireOffset.y);
                getElementByName("fire3").setPosition(getElementByName("k13").getRenderX() + fireOffset.x, getElementByName("k13").getRenderY() + fireOffset.y);
                getElementByName("fire4").setPosition(getElementByName("k21").getRenderX() + fireOffset.x, getElementByName("k21").getRenderY() + fireOffset.y);
                getElementByName("fire5").setPosition(getElementByName("k22").getRenderX() + fireOffset.x, getElementByName("k22").getRenderY() + fireOffset.y);
                getElementByName("fire6").setPosition(getElementByName("k23").getRenderX() + fireOffset.x, getElementByName("k23").getRenderY() + fireOffset.y);
                // Starts the looping demo, which keeps running until
                // GameState.timerService.cancelAll is called, as page 12 does.
                playRulesAnimation();
                break;
            }
            // First foreword page: the text is left aligned and slides up from x 45 over the
            // dark_tower backdrop, and every board sprite is hidden.
            case 14: {
                ((TextSprite) getElementByName("text1")).setAlign(0);
                getElementByName("dark_tower").setColor(0.7f, 1, 1, 1);
                getElementByName("text1").setPosition(45, 386);
                getElementByName("text1").moveTo(45, 98, 2);
                getElementByName("dark_tower").setVisible(true);
                getElementByName("flag").setVisible(false);
                for (int i = 1; i < 7; i++) {
                    getElementByName("fire" + i).setVisible(false);
                }
                for (int i = 1; i < 3; i++) {
                    for (int j = 1; j < 4; j++) {
                        getElementByName("k" + i + j).setVisible(false);
                    }
                }
                getElementByName("mosaic").setVisible(false);
                getElementByName("mosaic_surv").setVisible(false);
                break;
            }
            // Second foreword page: keeps the flag backdrop but hides every board sprite.
            case 15: {
                ((TextSprite) getElementByName("text1")).setAlign(1);
                getElementByName("flag").setScale(2, 2);
                getElementByName("flag").setColor(0.15f, 1, 1, 1);
                getElementByName("text1").moveTo(160, 98, 2);
                getElementByName("flag").setVisible(true);
                getElementByName("dark_tower").setVisible(false);
                for (int i = 1; i < 7; i++) {
                    getElementByName("fire" + i).setVisible(false);
                }
                for (int i = 1; i < 3; i++) {
                    for (int j = 1; j < 4; j++) {
                        getElementByName("k" + i + j).setVisible(false);
                    }
                }
                getElementByName("mosaic").setVisible(false);
                getElementByName("mosaic_surv").setVisible(false);
                break;
            }
        }

        ((TextSprite) getElementByName("text0")).updateText(titles[num]);
        ((TextSprite) getElementByName("text1")).updateText(descriptions[num]);
        // The title and description are set before measuring, so both scale checks fit the new
        // text.
        Point p = new Point();
        ((TextSprite) getElementByName("text1")).getSize(p);
        // Text wider than 237 is squeezed horizontally only. For example, a width of 474 gives an
        // x scale of 0.5. Narrower text is drawn at full scale.
        if (p.x > 237) {
            getElementByName("text1").setScale(237 / (float) p.x, 1);

        } else {
            getElementByName("text1").setScale(1, 1);
        }
        ((TextSprite) getElementByName("text0")).getSize(p);
        // The title gets a wider limit of 282. For example, a title 376 wide is drawn at an x
        // scale of 0.75.
        if (p.x > 282) {
            getElementByName("text0").setScale(282 / (float) p.x, 1);

        } else {
            getElementByName("text0").setScale(1, 1);
        }

    }

    @Override
    public void loadLayout(String filename) throws XmlPullParserException {
        // Picks the page from the profile level, the same way refresh does, so the loaded sprites
        // match the page shown later. A level with no help page gives -1, which matches no case,
        // so nothing is loaded.
        final int num = helpPageForLevel();
        String[] elements = null;
        switch (num) {
            case 0:
            case 12:
            case 13:
            case 14:
            case 15: {
                // showPage looks up every one of these names for pages 0 and 12–15, so removing
                // one here breaks those pages.
                elements = new String[]{ "dark_tower", "help1", "flag", "help", "label", "text0", "text1", "k11", "k12", "k13", "k21", "k22", "k23", "mosaic", "mosaic_surv", "fire1", "fire2", "fire3", "fire4", "fire5", "fire6"};
                break;
            }
            // Pages 10 and 11 each load one picture, portal or magic_circle, and no k, fire or
            // mosaic sprites; showPage doesn't touch those sprites on these pages.
            case 10: {
                elements = new String[]{"help1", "portal", "help", "label", "text0", "text1"};
                break;
            }
            case 11: {
                elements = new String[]{"help1", "magic_circle", "help", "label", "text0", "text1"};
                break;
            }
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9: {
                // Includes only the one bkr sprite for this page, which showPage restarts by the
                // same "bkr_" + num name.
                elements = new String[]{"help", "help1", "label", "bonus_place", "text0", "text1", "bkr_" + num, "k12", "k22"};
                break;
            }
        }
        // elements stays null only for a page outside 0..15, such as -1.
        if (elements != null) {
            loadLayoutFiltered(filename, elements);
        }
    }

    @Override
    public void onEnter() {
        // Entering the screen resets it to the page for the current level.
        refresh();
    }

    // Maps the current profile level to the help page shown for it, or -1 if none.
    public int helpPageForLevel() {
        // The switch is on level minus 1. For example, level 0 gives case -1 and opens the
        // foreword (14). Levels 9, 17, 25 and 33 open the portal page (10), and level 41 opens the
        // sanctuary page (11).
        switch (GameState.saveData.getCurrentProfile().level - 1) {
            case -1: {
                return 14;
            }
            // Level 2 opens the holy water page (3), level 4 the silver bullet page (8), level 8
            // the horizontal stake page (1) and level 13 the vertical stake page (2).
            case 1: {
                return 3;
            }
            case 12: {
                return 2;
            }
            case 3: {
                return 8;
            }
            case 7: {
                return 1;
            }
            case 8:
            case 16:
            case 24:
            case 32: {
                return 10;
            }
            // Levels 18, 22, 26, 30 and 34 open the mercury, iron, fireball, magnesium and silver
            // pages respectively.
            case 17: {
                return 4;
            }

            case 21: {
                return 5;
            }
            case 33: {
                return 7;
            }
            case 29: {
                return 6;
            }
            case 25: {
                return 9;
            }
            case 40: {
                return 11;
            }
        }
        // Every other level, including any above 41, has no help page.
        return -1;
    }

    /**
     * Runs the board demo. Right away it hides the fires, puts k12 and k22 back in their start
     * slots, and ramps the first color channel of every k sprite and of the mosaic from 0 to 1
     * over 0.2 s. The later steps are scheduled relative to this call.
     */
    public void playRulesAnimation() {
        for (int i = 1; i <= 6; i++) {
            getElementByName("fire" + i).setVisible(false);
        }
        getElementByName("k12").setPosition(138, 335);
        getElementByName("k22").setPosition(138, 291);
        for (int i = 1; i <= 3; i++) {
            getElementByName("k1" + i).setColor(0, 1, 1, 1);
            getElementByName("k2" + i).setColor(0, 1, 1, 1);
            getElementByName("k1" + i).colorTo(1, 1, 1, 1, 0.2f);
            getElementByName("k2" + i).colorTo(1, 1, 1, 1, 0.2f);
        }
        getElementByName(mosaicName).setPosition(138, 245);
        getElementByName(mosaicName).setColor(0, 1, 1, 1);
        getElementByName(mosaicName).colorTo(1, 1, 1, 1, 0.2f);

        // At 1.7 s, k12 and k22 trade places over 0.5 s, finishing at 2.2 s. This leaves k12 at y
        // 291 beside k11 and k13, and k22 at y 335 beside k21 and k23, so each lines up with its
        // own row.
        GameState.timerService.schedule(this, new Runnable() {
            public void run() {
                getElementByName("k12").moveTo(138, 291, 0.5f);
                getElementByName("k22").moveTo(138, 335, 0.5f);
            }
        }, 1.7f);

        // At 2.2 s, as the swap ends, all six fires show and restart, the first color channel of
        // the k sprites drops to 0, and the mosaic moves down to y 369 over 1.5 s.
        GameState.timerService.schedule(this, new Runnable() {
            public void run() {
                for (int i = 1; i <= 6; i++) {
                    getElementByName("fire" + i).setVisible(true);
                    ((AnimatedSprite) getElementByName("fire" + i)).restart(25, 1, 1);
                }
                for (int i = 1; i <= 3; i++) {
                    getElementByName("k1" + i).setColor(0, 1, 1, 1);
                    getElementByName("k2" + i).setColor(0, 1, 1, 1);
                }
                getElementByName(mosaicName).moveTo(138, 369, 1.5f);
            }
        }, 2.2f);

        // At 2.52 s the fires are hidden again. HuntressLevel.this and the bare this used above
        // name the same screen, which is passed to schedule as the owner.
        GameState.timerService.schedule(HuntressLevel.this, new Runnable() {
            public void run() {
                for (int i = 1; i <= 6; i++) {
                    getElementByName("fire" + i).setVisible(false);
                }
            }
        }, 2.52f);

        // At 3.6 s the mosaic's first color channel ramps down to 0 over 0.3 s.
        GameState.timerService.schedule(HuntressLevel.this, new Runnable() {
            public void run() {
                getElementByName(mosaicName).colorTo(0, 1, 1, 1, 0.3f);
            }
        }, 3.6f);

        // At 6.7 s the whole sequence starts over, so the demo repeats until the timers are
        // cancelled.
        GameState.timerService.schedule(HuntressLevel.this, new Runnable() {
            public void run() {
                playRulesAnimation();
            }
        }, 6.7f);
    }

    @Override
    public void onLayoutReady() {
        reindexElements();
    }

    @Override
    public void onDraw(Canvas canvas) {
        drawElements(canvas);
    }

    @Override
    public boolean onInput(GameView.InputEvent inputevent) {
        // Event type 7 passes its code to confirmProfileName. This happens before the pending
        // check, so a confirming event is handled even while name entry is pending.
        if (inputevent.type == 7) {
            GameState.saveData.confirmProfileName(inputevent.code);
        }
        // While name entry is pending, every input is consumed here with a return of true, so no
        // page turn or level advance happens.
        if (GameState.saveData.isNameEntryPending()) return true;
        if (inputevent.type == 4) {
            // Page 14 steps to 15, and 15 steps to 0. Both fit the sprite set loaded for page 14,
            // which covers pages 0 and 12 to 15.
            if (page == 14) {
                showPage(15);
                return false;
            }
            if (page == 15) {
                showPage(0);
                return false;
            }
            // On any other page, including page 0, control passes to the navigator to move on.
            GameState.navigator.advanceLevel();
        }
        return false;
    }

    @Override
    public void onUpdate(float deltaTime) {
        // Save data is updated on each update tick while this screen is active.
        GameState.saveData.update();
    }

    /**
     * Loads the sprites for a page given by the caller instead of the level's page. The name lists
     * match loadLayout, except that for pages 1 to 9 help1 comes before help.
     */
    public void loadPageLayout(String filename, int num) throws XmlPullParserException {
        String[] elements = null;
        switch (num) {
            case 0:
            case 12:
            case 13:
            case 14:
            case 15: {
                elements = new String[]{ "dark_tower", "help1", "flag", "help", "label", "text0", "text1", "k11", "k12", "k13", "k21", "k22", "k23", "mosaic", "mosaic_surv", "fire1", "fire2", "fire3", "fire4", "fire5", "fire6"};
                break;
            }
            case 10: {
                elements = new String[]{"help1", "portal", "help", "label", "text0", "text1"};
                break;
            }
            case 11: {
                elements = new String[]{"help1", "magic_circle", "help", "label", "text0", "text1"};
                break;
            }
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9: {
                elements = new String[]{"help1", "help", "label", "bonus_place", "text0", "text1", "bkr_" + num, "k12", "k22"};
                break;
            }
        }
        if (elements != null) {
            loadLayoutFiltered(filename, elements);
        }
    }
}
