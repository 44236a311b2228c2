/*
 * Tests for the horse-riding sketch. start() launches it through main(), finds the running
 * instance among the open AWT frames and halts its own loop, so each test can then draw it frame
 * by frame on the test thread with frames(), press() and release(). All tests share that one
 * static instance, so fresh() rebuilds its state with setup() and clears the horse flags and ghost
 * cooldowns before every test. Assertions read game fields directly or sample screen pixels after
 * a drawn frame, with the horse held at the canvas centre (600, 325) while the world scrolls past
 * it.
 */
import static org.junit.Assert.*;

import java.awt.Component;
import java.awt.Frame;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import processing.core.PImage;
import processing.core.PVector;

/** Drives the sketch that main() opens, one frame at a time. */
public class TheLegendOfLinkTest {
  /**
   * Filled by start(); it stays null until the sketch's component shows up inside a frame.
   */
  static TheLegendOfLink s;

  @BeforeClass
  public static void start() throws Exception {
    TheLegendOfLink.main(new String[0]);
    // Waiting for frameCount 2 means setup and at least one draw have finished before the tests
    // take over.
    while (s == null || s.frameCount < 2) {
      Thread.sleep(50);
      for (Frame f : Frame.getFrames())
        for (Component c : f.getComponents())
          if (c instanceof TheLegendOfLink) s = (TheLegendOfLink) c;
    }
    // noLoop and stop halt the sketch's own animation, so every later frame comes only from
    // frames(); the pause gives the animation thread time to settle.
    s.noLoop();
    s.stop();
    Thread.sleep(500);
  }

  @Before
  public void fresh() {
    // Level is set before setup() so each test starts on level 1, whatever level the previous test
    // reached.
    s.level = 1;
    s.keyPressed = false;
    s.setup();
    s.Epona.speed = s.Epona.walk;
    s.Epona.f = s.Epona.b = s.Epona.l = s.Epona.r = s.Epona.dash = s.Epona.jumping = false;
    s.Epona.jumpcount = 0;
    s.Epona.animcount = 0;
    for (TheLegendOfLink.enemy e : s.enemies) e.cooldown = -1000; // no stray ghost costs a heart
  }

  /**
   * redraw() raises Processing's redraw request, so handleDraw() runs draw() once despite noLoop;
   * n passes give exactly n frames.
   */
  static void frames(int n) {
    for (int i = 0; i < n; i++) {
      s.redraw();
      s.handleDraw();
    }
  }

  /**
   * Calls the handler directly without setting the keyPressed field, so only what keyPressed()
   * does with key takes effect.
   */
  static void press(char k) {
    s.key = k;
    s.keyPressed();
  }

  static void release(char k) {
    s.key = k;
    s.keyReleased();
  }

  /**
   * Compares both coordinates to within 0.01.
   */
  static void at(PVector p, double x, double y) {
    assertEquals(x, p.x, 1e-2);
    assertEquals(y, p.y, 1e-2);
  }

  /** Lays the obstacle across the horse's way, one walking step ahead of it. */
  static void across(TheLegendOfLink.obstacle o) {
    // y 322 is three pixels above the horse at (600, 325), and x 500 to 700 spans its centre.
    o.p1 = new PVector(500, 322);
    o.p2 = new PVector(700, 322);
  }

  /**
   * The horse stays at the screen centre, so this is the distance on screen from it.
   */
  static float away(PVector p) {
    return PVector.dist(p, s.Epona.p);
  }

  @Test
  public void startLoadsTheWorld() {
    assertEquals(1200, s.width);
    assertEquals(650, s.height);
    assertNotNull(s.fence[9].p2);
    assertNotNull(s.rocks[42].p4);
    for (PImage i : new PImage[] {s.Epona1, s.EponaJ, s.Gannon, s.SmallHeart, s.bZora, s.PO2, s.fencePost})
      assertTrue(i.width > 0);
    assertEquals(200, s.iGPS.width);
    at(s.Epona.p, 600, 325);
    for (TheLegendOfLink.enemy e : s.enemies)
      assertTrue(e.p.x < 0 || e.p.x > 1200 || e.p.y < 0 || e.p.y > 650);
    assertNotNull(s.colheart[9].p);
    at(s.Castle.p, 600, -1500);
    at(s.Link.p, s.Lonlon.p.x, s.Lonlon.p.y);
    at(s.Sheik.p, s.Castle.p.x, s.Castle.p.y);
    assertFalse(s.Link.delivered);
    assertTrue(s.Sheik.delivered);
  }

  @Test
  public void rideScrollsTheWorld() {
    float rockX = s.rocks[0].p1.x;
    // W and d together give a rotation of PI/4, and the mixed case shows both letter cases are
    // read.
    press('W');
    press('d');
    frames(10);
    at(s.Epona.p, 600, 325);
    assertEquals(s.PI / 4, s.Epona.rot, 1e-6);
    assertEquals(s.Epona.speed, s.Epona.v.mag(), 1e-4);
    // animcount grows by speed/2 each frame, so 10 frames give 5 times the speed.
    assertEquals(10 * s.Epona.speed / 2, s.Epona.animcount, 1e-3);
    // Rocks shift by the negative of the horse's accumulated offset, less the last frame's step.
    assertEquals(rockX - s.Epona.FromStart.x + s.Epona.v.x, s.rocks[0].p1.x, 1e-3);
    assertTrue(s.Epona.FromStart.y < -20);
    release('W');
    release('d');
    // With the keys up, speed falls to 0 while velocity decays instead of stopping at once.
    frames(30);
    assertEquals(0, s.Epona.speed, 0);
    assertTrue(s.Epona.v.mag() < 1);
  }

  @Test
  public void dashSpeedsUpAndDrainsCarrots() {
    s.carrots.charge = 15;
    press('w');
    press(' ');
    frames(20);
    assertTrue(s.Epona.speed > 6);
    // The net drain is 1 over 20 frames, 0.05 a frame.
    assertEquals(14, s.carrots.charge, 1e-3);
    release(' ');
    // keyReleased alone clears the dash, with no frame drawn.
    assertFalse(s.Epona.dash);
  }

  @Test
  public void fenceBouncesAtWalkAndIsJumpedAtADash() {
    press('w');
    frames(1);
    TheLegendOfLink.obstacle f = s.fence[0];
    across(f);
    s.Epona.dash = true;
    frames(1);
    // At walk speed the fence is not jumped: it ends at 319, three pixels above where it was laid,
    // because the horse bounced back, and the bounce also cancels the dash.
    assertEquals(319, f.p1.y, 1e-3);
    assertFalse(s.Epona.dash);
    across(f);
    // At speed 8 a jump starts and the fence moves past the horse's y.
    s.Epona.speed = 8;
    frames(1);
    assertTrue(s.Epona.jumping);
    assertTrue(f.p1.y > 322);
    // The jump is still on after 20 frames and ends on the 21st.
    frames(19);
    assertTrue(s.Epona.jumping);
    frames(1);
    assertFalse(s.Epona.jumping);
  }

  @Test
  public void rockIsPassedOnlyDuringAJump() {
    press('w');
    frames(1);
    TheLegendOfLink.obstacle r = s.rocks[0];
    across(r);
    s.Epona.speed = 8;
    frames(1);
    // Speed alone does not clear a rock; it stays in front of the horse.
    assertFalse(s.Epona.jumping);
    assertTrue(r.p1.y < 322);
    across(r);
    s.Epona.jumping = true;
    frames(1);
    assertTrue(r.p1.y > 322);
    // Gliding into it with no key held, a carried passenger stays on the horse.
    s.loadlevel();
    s.Epona.carry = true;
    s.Link.p = new PVector(600, 325);
    release('w');
    s.Epona.jumping = false;
    s.Epona.v.y = -8;
    across(r);
    frames(1);
    assertEquals(0, away(s.Link.p), 1e-3);
  }

  @Test
  public void carrotsRefillAtRestAndTheDashEndsBelowOne() {
    s.carrots.charge = 5;
    press(' ');
    frames(1);
    // At rest the charge refills 0.1 a frame, even with space pressed.
    assertEquals(5.1, s.carrots.charge, 1e-4);
    press('a');
    s.carrots.charge = 1.02f;
    frames(1);
    // 1.02 less the 0.05 drain falls below one, which ends the dash.
    assertFalse(s.Epona.dash);
  }

  @Test
  public void passengerIsPulledInCarriedAndDelivered() {
    s.Link.p = new PVector(700, 225);
    s.Sheik.p = new PVector(500, 425);
    frames(1);
    // Link, about 141 from the horse, is pulled 5 on each axis; Sheik, just as far away, is
    // already delivered and so stays put.
    at(s.Link.p, 695, 230);
    at(s.Sheik.p, 500, 425);
    s.Link.p = new PVector(610, 325);
    frames(2);
    // At 10 pixels away, two frames pick Link up and aim the target at Kokiri.
    assertTrue(s.Epona.carry);
    at(s.target.p, s.Kokiri.p.x, s.Kokiri.p.y);
    s.target.p = new PVector(900, 330);
    frames(1);
    // navi is drawn on the target's side of the horse.
    assertTrue(s.navi.p.x > 600);
    s.target.p = new PVector(620, 325);
    frames(1);
    // Reaching a target 20 away delivers Link, advances the level and names Sheik as the next
    // passenger; the collectible hearts regroup within 150 of the horse.
    assertEquals(2, s.level);
    assertEquals('S', s.carry);
    assertTrue(s.flashing && s.Link.delivered && !s.Sheik.delivered && !s.Epona.carry);
    for (TheLegendOfLink.colhearts h : s.colheart) assertTrue(away(h.p) < 150);
  }

  @Test
  public void levelsNameTheirDestinations() {
    s.level = 6;
    s.carry = 'S';
    s.Sheik.delivered = false;
    s.Sheik.p = new PVector(610, 325);
    frames(1);
    // On level 6 Sheik's destination is Lonlon, and Link is placed at Hylia.
    at(s.target.p, s.Lonlon.p.x, s.Lonlon.p.y);
    at(s.Link.p, s.Hylia.p.x, s.Hylia.p.y);
    s.target.p = new PVector(620, 325);
    frames(2);
    assertEquals('L', s.carry);
    assertTrue(s.Sheik.delivered && !s.Link.delivered);
    s.level = 9;
    s.Link.p = new PVector(610, 325);
    frames(1);
    // Level 9 aims 200 to the right of Gerudo.
    at(s.target.p, s.Gerudo.p.x + 200, s.Gerudo.p.y);
  }

  @Test
  public void pickUpAtLevel12Wins() {
    s.level = 12;
    s.carry = 'S';
    s.Sheik.delivered = false;
    s.Sheik.p = new PVector(605, 325);
    frames(1);
    // A pickup at level 12 sets WinLose to 1; over 200 frames the corner pixel loses red and
    // green, and the centre shows Gannon's first pixel.
    assertEquals(1, s.WinLose);
    int before = s.get(5, 640);
    frames(200);
    int after = s.get(5, 640);
    assertTrue(s.red(after) < s.red(before) && s.green(after) < s.green(before));
    assertEquals(s.Gannon.get(0, 0), s.get(600, 325));
  }

  @Test
  public void ghostsChaseRespawnAndHurt() {
    TheLegendOfLink.enemy near = s.enemies[0], far = s.enemies[1];
    near.p = new PVector(600, 825);
    near.target = new PVector(600, 1200);
    far.p = new PVector(600, 3000);
    frames(1);
    // The near ghost's target is pulled toward the horse, and the far ghost, 2675 away, is brought
    // within 2500.
    assertTrue(near.target.y < 1000);
    assertTrue(away(far.p) < 2500);
    near.p = new PVector(620, 325);
    near.cooldown = 30;
    frames(2);
    // A touch costs one of the 20 hearts and turns speedDownCount negative.
    assertEquals(19, s.heart.health);
    assertTrue(near.speedDownCount < 0);
  }

  @Test
  public void ghostTurnsBackFromAFenceOnBothAxes() {
    TheLegendOfLink.enemy high = s.enemies[0], left = s.enemies[1];
    high.p = new PVector(1000, 200);
    high.target = new PVector(1000, 400);
    left.p = new PVector(200, 320);
    left.target = new PVector(400, 320);
    for (TheLegendOfLink.enemy e : new TheLegendOfLink.enemy[] {high, left}) {
      e.speed = 6;
      e.speedDownCount = 30;
    }
    // The fences sit 4 and 6 pixels ahead of the ghosts, one horizontal and one vertical.
    s.fence[0].p1 = new PVector(900, 204);
    s.fence[0].p2 = new PVector(1100, 204);
    s.fence[1].p1 = new PVector(206, 220);
    s.fence[1].p2 = new PVector(206, 420);
    frames(1);
    // Each target is turned back behind its ghost on the blocked axis.
    assertTrue(high.target.y <= 200);
    assertTrue(left.target.x <= 200);
  }

  @Test
  public void twoTouchesWithinCooldownCostOneHeart() {
    TheLegendOfLink.enemy e = s.enemies[0];
    e.cooldown = 30;
    e.p = new PVector(620, 325);
    frames(1);
    e.p = new PVector(620, 325);
    frames(1);
    // The second touch inside the cooldown of 30 costs nothing more.
    assertEquals(19, s.heart.health);
  }

  @Test
  public void heartsHealBelowTwentyAndShowOnTheBar() {
    s.heart.health = 15;
    s.colheart[0].p = new PVector(610, 330);
    s.colheart[1].p = new PVector(680, 325);
    s.colheart[2].p = new PVector(5000, 0);
    frames(1);
    // The heart about 11 away is collected, healing one point and moving off; the heart 80 away is
    // pulled 8 nearer; the heart at 5000 respawns within 2100.
    assertEquals(16, s.heart.health);
    assertTrue(away(s.colheart[0].p) > 30);
    assertEquals(72, away(s.colheart[1].p), 1e-3);
    assertTrue(away(s.colheart[2].p) < 2100);
    // Bar slots sit 16 pixels apart from x 840, so with 16 health slot 15 is full and slot 16 is
    // empty.
    assertEquals(s.BigHeart.get(0, 0), s.get(840 + 16 * 15, 30));
    assertEquals(s.BigHurt.get(0, 0), s.get(840 + 16 * 16, 30));
    s.heart.health = 20;
    s.colheart[0].p = new PVector(610, 330);
    frames(1);
    // At full health a heart within reach is neither taken nor moved.
    assertEquals(20, s.heart.health);
    at(s.colheart[0].p, 610, 330);
  }

  @Test
  public void healthZeroLosesAndAKeyRestarts() {
    s.level = 5;
    s.heart.health = 0;
    frames(2);
    // Health 0 sets WinLose to -1; the fade keeps red and drops green.
    assertEquals(-1, s.WinLose);
    int before = s.get(5, 640);
    frames(200);
    int after = s.get(5, 640);
    assertTrue(s.red(after) >= s.red(before) && s.green(after) < s.green(before));
    // The restart is read from the keyPressed field during a frame; it restores 20 health and
    // keeps level 5.
    s.keyPressed = true;
    frames(1);
    assertEquals(0, s.WinLose);
    assertEquals(20, s.heart.health);
    assertEquals(5, s.level);
  }

  @Test
  public void minimapShowsPlacesPassengerAndGhosts() {
    s.enemies[0].p = new PVector(800, 325);
    frames(1);
    // Colours are sampled at fixed minimap points; the ghost 200 to the right of the horse shows
    // red at x 1060.
    assertEquals(s.color(255, 255, 0), s.get(1020, 484));
    assertEquals(s.color(0, 255, 0), s.get(1017, 481));
    assertEquals(s.color(255, 0, 0), s.get(1060, 500));
    assertEquals(s.pCastle.get(0, 0), s.get(1050, 409));
    s.carry = 'S';
    s.Sheik.p = new PVector(3600, 325);
    frames(1);
    // Sheik, 3000 to the right, is pinned 2000 from the horse, and a red mark appears at x 1150.
    at(s.LinkSpot, 2600, 325);
    assertEquals(s.color(255, 0, 0), s.get(1150, 500));
  }

  @Test
  public void farPassengerIsPinnedToTheRimInItsDirection() {
    s.Link.p = new PVector(600 - 3000, 325 - 3000);
    frames(1);
    // The passenger starts about 4243 away on the diagonal, and the spot is pinned 2000 from the
    // horse along the same line, about 1414 on each axis.
    at(s.LinkSpot, 600 - 2000 / Math.sqrt(2), 325 - 2000 / Math.sqrt(2));
  }

  @Test
  public void mapKeysPrintRockAttributes() {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    PrintStream was = System.out;
    System.setOut(new PrintStream(out, true));
    s.Epona.FromStart = new PVector(100, -50);
    press('x');
    press('c');
    System.setOut(was);
    // 700 and 275 are the horse's centre plus FromStart (100, -50); System.out is captured around
    // the key presses and then restored.
    String at = " x3=\"700\" y3=\"275\"";
    assertEquals(at + " x4=\"700\" y4=\"275\"/>" + System.lineSeparator() + at, out.toString());
  }

  @Test
  public void loadgraphicTurnsRowsIntoColumns() {
    // TestSprite.txt is read into a 4 by 6 image, in which one sampled pixel has alpha 0.
    PImage i = s.loadgraphic(s, "TestSprite.txt");
    assertEquals(4, i.width);
    assertEquals(6, i.height);
    assertEquals(s.color(10, 20, 30), i.get(1, 1));
    assertEquals(s.color(40, 50, 60), i.get(0, 2));
    assertEquals(0, s.alpha(i.get(0, 4)), 0);
    assertEquals(s.color(70, 80, 90), i.get(2, 0));
    assertEquals(s.color(4, 5, 6), i.get(3, 3));
    assertEquals(s.color(4, 5, 6), i.get(2, 5));
  }
}
