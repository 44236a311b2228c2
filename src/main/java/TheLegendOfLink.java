/*
 * A top-down riding game built on Processing's PApplet, where the horse Epona stays at screen
 * centre and every world object subtracts Epona.v from its own screen position each frame, so the
 * world scrolls instead. setup builds sprites from text grids, reads fence and rock outlines,
 * scatters enemies and pickup hearts, tiles the grass and places seven landmarks. draw tests
 * collisions first, then draws each layer, then the HUD. Picking up the active passenger calls
 * loadlevel to choose a destination, and reaching it calls finishlevel, which swaps passengers and
 * advances level. Health at zero sets WinLose to -1 and level 12 sets it to 1, and either one
 * replaces the world loop in draw.
 */
import processing.core.PApplet;
import processing.core.PImage;
import processing.core.PVector;
import processing.xml.XMLElement;

public class TheLegendOfLink extends PApplet {

  /**
   * Player avatar: sethorse puts p at screen centre and nothing moves it afterwards, so v serves
   * as the scroll amount for everything else.
   */
  horse  Epona = new horse();

  /**
   * Link and Sheik are the two passengers, and carry ('L' or anything else) decides which one is
   * active.
   */
  jerk Link = new jerk();
  jerk Sheik = new jerk();
                    
  carrots carrots = new carrots();

  /**
   * Scale for landmark coordinates in envObj.setObj; for example, Zora's (1050, -200) becomes
   * (3150, -600).
   */
  float mapEngrowenator = 3;
  int Restrictor = 3000;
  float zoomy = 3000;

  PImage Epona1, Epona2, EponaJ, Gannon, PowerCarrot, DepletedCarrot, Navi1, Navi2, BigHeart, BigHurt, SmallHeart;
  /**
   * 'L' makes Link the active passenger; finishlevel switches between 'L' and 'S'.
   */
  char carry = 'L';
  minimap GPS = new minimap();

  PImage iSheik, iLink, destCircle, fencePost;
  
  /**
   * 0 while playing, 1 once loadlevel reaches level 12, -1 once hearts.drawhearts sees health at
   * or below 0.
   */
  int WinLose = 0;
  
  /**
   * p-prefixed images are the small minimap icons drawn by icon.drawicon; b-prefixed ones are the
   * full-size landmark images held by envObj.
   */
  PImage pLonlon, pZora, pCastle, pHylia, pGerudo, pKokiri, pKakariko, bLonlon, bZora, bCastle, bHylia, bGerudo, bKokiri, bKakariko, PO1, PO2;

  
  int tilesize = 50;

  /**
   * One spare tile per axis lets wrapped tiles cover the edges: 1200/50+1 = 25 columns spanning
   * 1250 px, and 650/50+1 = 14 rows (integer division) spanning 700 px, each exactly the screen
   * size plus tilesize, which is the wrap period in backmap.drawobj.
   */
  int numGrassX = 1200 / tilesize + 1; 
  int numGrassY = 650 / tilesize + 1 ;

  backmap[][] grass = new backmap[numGrassX][numGrassY];

  /**
   * Set by finishlevel; draw calls flash every frame until flash clears it.
   */
  boolean flashing;
  
  PImage iGPS;
  envObj Zora = new envObj();
  envObj Castle = new envObj();
  envObj Lonlon = new envObj();
  envObj Kokiri = new envObj();
  envObj Hylia = new envObj();
  envObj Gerudo = new envObj();
  envObj Kakariko = new envObj();

  /**
   * Turned on by jerk.drawjerk while a passenger rides and off by finishlevel; draw only shows
   * target while it is true.
   */
  boolean locdraw = false;

  int numFence = 10;
  /**
   * getfencedata reads exactly numFence point rows, so fencepos.txt must hold at least that many;
   * the same holds for numRock and rocks.txt.
   */
  obstacle[] fence = new obstacle[numFence];
  
  int numRock = 43;
  obstacle[] rocks = new obstacle[numRock];
  
  int numEnemy = 10;
  enemy[] enemies = new enemy[numEnemy];
  
  int numHearts = 10;
  colhearts[] colheart = new colhearts[numHearts];
  
  /**
   * Also called from draw when a key is held after a loss, so the game state it resets (carry,
   * WinLose, locdraw, health, positions) serves as a restart too.
   */
  public void setup() 
  {
    carry = 'L';
    
    WinLose = 0;
    locdraw = false;
    
    heart.health = heart.maxhealth;
    
    // Get fence Data
    getfencedata(this, "fencepos.txt");
    // Obstacles must exist before the first draw, which calls colDet and drawObstacle on every
    // slot.
    getrockdata(this, "rocks.txt");
    
    println("Jordan Placeholder s0000000");

    // load all images
    Epona1 = loadgraphic(this, "Epona.txt");
    Epona2 = loadgraphic(this, "Epona2.txt");
    EponaJ = loadgraphic(this, "EponaJump.txt");
    
    PowerCarrot = loadgraphic(this, "Pcarrot.txt");
    DepletedCarrot = loadgraphic(this, "Dcarrot.txt");             
    
    Navi1 = loadgraphic(this, "Navi.txt");
    Navi2 = loadgraphic(this, "Navi2.txt");
    
    iLink = loadgraphic(this, "Link.txt");
    iSheik = loadgraphic(this, "Zelda.txt");
    
    destCircle = loadgraphic(this, "Circle.txt");
    fencePost = loadgraphic(this, "FencePost.txt");
    
    Gannon = loadgraphic(this, "GannonDead.txt");
  
    pLonlon = loadgraphic(this, "Lonlon.txt");
    pKokiri = loadgraphic(this, "Kokiri.txt");
    
    pCastle = loadgraphic(this, "Hyrule.txt");
    pHylia = loadgraphic(this, "Hylia.txt");
    pZora = loadgraphic(this, "Zora.txt");
    pGerudo = loadgraphic(this, "Gerudo.txt");
    pKakariko = loadgraphic(this, "Kakariko.txt");
    
    PO1 = loadgraphic(this, "Po.txt");
    PO2 = loadgraphic(this, "Po2.txt");
    
    BigHeart = loadgraphic(this, "BigHeart.txt");
    BigHurt = loadgraphic(this, "BigHurt.txt");
    SmallHeart = loadgraphic(this, "SmallHeart.txt");
    
    bLonlon = loadgraphic(this, "LonLonBig.txt");
    bHylia = loadgraphic(this, "HyliaBig.txt");
    bCastle = loadgraphic(this, "Castle.txt");
    bGerudo = loadgraphic(this, "GerudoBig.txt");
    bKokiri = loadgraphic(this, "KokitiBig.txt");
    bKakariko = loadgraphic(this, "KakarikoBig.txt");
    bZora = loadgraphic(this, "ZoraBig.txt");
  
    // The minimap background is the one image loaded from a picture file; every other sprite comes
    // from loadgraphic.
    iGPS = 
    loadImage("GPS.png");
    
    // Setup screen size
    size(1200, 650);

    // width and height only hold the sketch size after size() runs, and sethorse, setenemy and
    // sethearts all read them, so those calls must come after it.
    Epona.sethorse(width/2, height/2);
    
    // setup enemies
    for (int i = 0; i < numEnemy; i++) {
      enemies[i] = new enemy();
      enemies[i].setenemy();
    }
    
    // setup hearts
    for (int i = 0; i < numHearts; i++) {
      colheart[i] = new colhearts();
      colheart[i].sethearts();
    }

    // make background
    float x = 0, y = 0;
    // Tiles are laid out row by row with x reset at the end of each row, so grass[col][row] starts
    // at (col*50, row*50).
    for ( int row = 0; row < numGrassY; row++) {
      for (int col = 0; col < numGrassX; col++) {
        grass[col][row] = new backmap();
        grass[col][row].setobj(x, y);
        x += tilesize;
      }      
      y += tilesize;
      x = 0;
    }
    
    // construct all the objects in the world 
    Zora.setObj(color(0, 0, 255), 1050, -200, bZora);
    // Positions go through mapEngrowenator; Lonlon at (0, 0) begins at the screen's top-left
    // corner.
    Castle.setObj(color(255, 0, 255), 200, -500, bCastle);
    Lonlon.setObj(color(255), 0, 0, bLonlon);
    Kokiri.setObj(color(0, 255, 0), 900, 100, bKokiri);
    Hylia.setObj(color(0, 255, 255), -300, 700, bHylia);
    Gerudo.setObj(color(255, 0, 0), -550, 50, bGerudo);
    Kakariko.setObj(color(255, 255, 0), 700, -500, bKakariko);
  
    // set Jerks
    Link.imageJerk(iLink);
    Sheik.imageJerk(iSheik);
   
   // Indices follow jerk.setjerk: Sheik waits at Castle (4) and Link at Lonlon (1).
   Sheik.setjerk(4);
   
   Link.setjerk(1);
   // Only Link starts pickable; Sheik keeps the default delivered = true until finishlevel clears
   // it.
   Link.delivered = false;
    
  }

  public void draw() {
    rectMode(CORNER);
    
    if (WinLose == 1) 
    {
      // The nearly transparent fill is laid over a frame that is never cleared in this branch, so
      // the screen fades toward the colour over many frames.
      fill(0, 0, 150, 1);
      rect(0, 0, width, height);
      image(Gannon, width/2, height/2);
    } else if (WinLose == -1) {
      fill(150, 0, 0, 1);
      rect(0, 0, width*2, height*2);
      
      if (keyPressed) setup();
    } else {
      imageMode(CORNER);
      
      background(0); 
  
      // Collisions are checked before anything scrolls, against last frame's v; a bounce flips v,
      // which then pushes the background and obstacles back this frame before drawhorse recomputes
      // v.
      for (int i = 0; i < numFence; i++) {
        fence[i].colDet();
      }
      
      for (int i = 0; i < numRock; i++) {
        rocks[i].colDet();
      }
      
      for ( int row = 0; row < numGrassY; row++) {
        for (int col = 0; col < numGrassX; col++) {
          grass[col][row].drawobj();
        }
      }
      
      for (int i = 0; i < numFence; i++) {
        fence[i].drawObstacle();
      }
      
      for (int i = 0; i < numRock; i++) {
        rocks[i].drawObstacle();
      }
      
      // Grass and obstacles are placed by their corners; everything after this point is centred on
      // its position.
      imageMode(CENTER);
      
      Zora.drawObj();
      Castle.drawObj();
      Lonlon.drawObj();
      Kokiri.drawObj();
      Hylia.drawObj();
      Gerudo.drawObj();
      Kakariko.drawObj();
  
      for (int i = 0; i < numEnemy; i++) {
        enemies[i].drawenemy();
      }
  
      for (int i = 0; i < numHearts; i++) {
        colheart[i].drawhearts();
      }
  
      if (locdraw) {
        target.drawloc();
      }
  
      // drawhorse writes the new v here, so the passengers drawn after it scroll by this frame's
      // velocity while the layers above used the previous one.
      Epona.drawhorse();
      
      // Only the active passenger can be picked up or carried; the other one just scrolls with the
      // world.
      if (carry == 'L') {
        Link.drawjerk();
        Sheik.dontmove();
      } else {
        Sheik.drawjerk();
        Link.dontmove();
      }
      
      if (flashing) flash();
      
      // HUD elements come last so they sit on top and do not scroll.
      GPS.drawmap();  
      carrots.drawcarrots();
      
      heart.drawhearts();
    }
  }

  /**
   * Dash stamina meter that drawcarrots both draws and updates each frame.
   */
  class carrots 
  {
    float maxcharge = 15;
    float charge = maxcharge;

    float x = 20, y = 30;

    public void drawcarrots()
    {
      // Draws int(charge) full carrots, then empty ones up to maxcharge, 30 px apart from x = 20;
      // for example, charge 7.9 gives 7 full and 8 empty.
      for (int i = 0; i < parseInt(charge); i++)
      {
        pushMatrix();
        translate(x, y);
        rotate(HALF_PI);
        image(PowerCarrot, 0, 0);
        popMatrix();

        x += 30;
      }

      for (int i = parseInt(charge); i < parseInt(maxcharge); i++)
      {
        pushMatrix();
        translate(x, y);
        rotate(HALF_PI);
        image(DepletedCarrot, 0, 0);
        popMatrix();

        x += 30;
      }

      // Reset so the next frame draws from the left edge again.
      x = 20;

      // Dashing drains 0.05 per frame only while a direction key is held, so a full meter lasts
      // (15-1)/0.05 = 280 frames; otherwise it refills 0.1 per frame, going from 0 to 15 in 150.
      if (Epona.dash && (Epona.f || Epona.b || Epona.r || Epona.l))
      {
        charge -= 0.05f;
      } else
      {
        if (charge < maxcharge)charge += 0.1f;
      }

      // Forcing dash off below one carrot stops drawhorse from easing toward run speed.
      if (charge < 1)Epona.dash = false;
    }
  }

  public void keyPressed()
  {
    switch (key)
    {
    case 'a':
    case 'A':
      Epona.l = true;
      break;

    case 's':
    case 'S':
      Epona.b = true;
      break;

    case 'd':
    case 'D':
      Epona.r = true;
      break;

    case 'w':
    case 'W':
      Epona.f = true;
      break;

    case ' ':
      // The key handlers only set flags; drawhorse and carrots read them once per frame.
      if (carrots.charge > 0)Epona.dash = true;
      break;

    case 'x':
      // Prints the horse's world position (screen centre plus FromStart) as x3/y3 attribute text,
      // the form getrockdata reads.
      print(" x3=\"" + parseInt(Epona.p.x + Epona.FromStart.x) + "\" y3=\"" + parseInt(Epona.p.y + Epona.FromStart.y) + "\"");
      break;

    case 'c':
      // 'c' closes the pending element with x4/y4 and opens the next x3/y3, so repeated presses
      // print point rows one after another.
      println(" x4=\"" + parseInt(Epona.p.x + Epona.FromStart.x) + "\" y4=\"" + parseInt(Epona.p.y + Epona.FromStart.y) + "\"/>"); 
      print(" x3=\"" + parseInt(Epona.p.x + Epona.FromStart.x) + "\" y3=\"" + parseInt(Epona.p.y + Epona.FromStart.y) + "\"");
      break;
    }
  }

  public void keyReleased()
  {
    switch (key)
    {
    case 'a':
    case 'A':
      Epona.l = false;
      break;

    case 's':
    case 'S':
      Epona.b = false;
      break;

    case 'd':
    case 'D':
      Epona.r = false;
      break;

    case 'w':
    case 'W':
      Epona.f = false;
      break;

    case ' ':
      // Releasing space ends a dash even with charge left.
      Epona.dash = false;
      break;
    }
  }

  location target = new location();

  /**
   * Destination marker; setloc must run before locdraw turns on, and loadlevel does this at
   * pickup, before drawjerk sets locdraw.
   */
  class location 
  {
    PVector p;

    /**
     * Copies a landmark's current screen position, with indices shared with jerk.setjerk; an index
     * outside 0 to 6 leaves p unchanged.
     */
    public void setloc(int index)
    {
      switch(index)
      {
      case 0:
        p = new PVector(Hylia.p.x, Hylia.p.y);
        break;

      case 1:
        p = new PVector(Lonlon.p.x, Lonlon.p.y);
        break;

      case 2:
        p = new PVector(Zora.p.x, Zora.p.y);
        break;

      case 3:
        p = new PVector(Kokiri.p.x, Kokiri.p.y);
        break;

      case 4:
        p = new PVector(Castle.p.x, Castle.p.y);
        break;

      case 5:
        // The Gerudo destination sits 200 px to the right of its landmark image.
        p = new PVector(Gerudo.p.x + 200, Gerudo.p.y);
        break;

      case 6:
        p = new PVector(Kakariko.p.x, Kakariko.p.y);
        break;
      }
    }

    public void drawloc()
    {
      // Scrolls with the world, then ends the level once a carried passenger's horse comes within
      // 50 px of the marker.
      p.x -= Epona.v.x;
      p.y -= Epona.v.y;

      image(destCircle, p.x, p.y);

      // enter end level code
      if (Epona.carry && dist(p.x, p.y, Epona.p.x, Epona.p.y) <= 50)finishlevel();
    }
  }

  /**
   * Roaming enemy: it wanders toward random points, homes in within FollowDist of the horse, and
   * backs off after hitting the horse or a fence.
   */
  class enemy
  {
    PVector p, v, storpos;
    PVector target;
    float speed = 9, speedvariator = 2;
    float counter = 0, ang, TarDis, cooldown, speedDownCount;
    float _x, _y, LRrandomiser, UDrandomiser;

    PVector defaultspeed;
    
    float FollowDist = 600;

    /**
     * Spawns off screen, up to 1000 px past a random horizontal and vertical edge relative to the
     * horse; for example, with the horse at (600, 325) and LRrandomiser <= 0, x falls in [-1000,
     * 0].
     */
    public void setenemy()
    {
      LRrandomiser = random(-1, 1);
      UDrandomiser = random(-1, 1);

      // randomise start pos
      if (LRrandomiser <= 0) {
        _x = random(Epona.p.x - width/2 - 1000, Epona.p.x - width / 2);
      } else {
        _x = random(Epona.p.x + width/2, Epona.p.x + width / 2 + 1000);
      }

      if (UDrandomiser <= 0) { 
        _y = random(Epona.p.y - height/2 - 1000, Epona.p.y - height / 2);
      } else {
        _y = random(Epona.p.y + height/2, Epona.p.y + height / 2 + 1000);
      }

      p = new PVector(_x, _y);
      storpos = new PVector(p.x, p.y);
      v = new PVector(0, 0);
      target = new PVector(p.x, p.y);

      // Each enemy gets its own per-axis value in [7, 11].
      defaultspeed = new PVector(random(speed - speedvariator, speed + speedvariator), random(speed-speedvariator, speed+speedvariator));
    }

    public void drawenemy()
    {
      // Enemies that drift more than 2500 px away are respawned near the screen.
      if (dist(p.x, p.y, Epona.p.x, Epona.p.y) > 2500)setenemy();
      
      // counter runs from 1 to 100 and then wraps to 0; it times wander retargeting and the
      // sprite's animation.
      counter ++;
      
      if (cooldown < 30) cooldown ++;
      speedDownCount ++;
      
      storpos = new PVector(p.x, p.y);

      // Divisor for the chase step, computed with last frame's speed; at 300 px and speed 6 it is
      // 300/6/20 = 2.5, so the target moves 40% of the way to the horse this frame, and closer
      // enemies take bigger steps.
      TarDis = dist(p.x, p.y, Epona.p.x, Epona.p.y)/speed/20;

      if (dist(p.x, p.y, Epona.p.x, Epona.p.y) < FollowDist) {
        target.x += (Epona.p.x - target.x) / TarDis;
        target.y += (Epona.p.y - target.y) / TarDis;

        speed = 6;
      } else if (counter == 100) {
        target = new PVector(random(Epona.p.x - 1000, Epona.p.x + 1000), random(Epona.p.y - 1000, Epona.p.y + 1000));
        speed = 3;
      }
      
      if (counter >= 100) counter = 0;
      
      // Knockback: while speedDownCount is below 20, speed becomes -speed/(21-speedDownCount);
      // when chasing at 6 with a count of 10 that is -6/11 ≈ -0.55, so the enemy backs off slowly,
      // and at 20 it picks a fresh target.
      if (speedDownCount < 20) {
        speed = -speed / (21 - speedDownCount);
      } else if (speedDownCount == 20) {
        target = new PVector(random(Epona.p.x - 1000, Epona.p.x + 1000), random(Epona.p.y - 1000, Epona.p.y + 1000));
      }

      // atan of dx/dy maps opposite directions to the same angle, and the branch at 511 restores
      // the sign by stepping forward when the target is below and backward when it is above; when
      // dy is 0 neither branch moves.
      ang = atan((target.x - p.x) / (target.y - p.y ));

      v.x = sin(ang) * speed;
      v.y = cos(ang) * speed;
      
      for (int i = 0; i < numFence; i++)
      {
        // The next position lies on a fence when its distances to the two endpoints add up to at
        // most the segment length plus 6, an ellipse drawn tightly around the segment.
        if (dist(fence[i].p1.x, fence[i].p1.y, p.x + v.x, p.y + v.y) + dist(fence[i].p2.x, fence[i].p2.y, p.x + v.x, p.y + v.y) <= dist(fence[i].p1.x, fence[i].p1.y, fence[i].p2.x, fence[i].p2.y) + 6)
        {
          // On a fence hit the enemy restarts its knockback and moves its target coordinates to
          // the near side of itself, away from the horse.
          p = new PVector(storpos.x, storpos.y);
          speedDownCount = 0;
          
          if (target.x >= p.x + v.x) {
            target.x = random(p.x - (Epona.p.x - p.x), p.x);
          }
          
          if (target.y >= p.y + v.y) {
            target.y = random(p.y - (Epona.p.y - p.y), p.y);
          }
        }
      }

      if (target.y > p.y) {
        p.y += v.y; 
        p.x += v.x;
      } else if (target.y < p.y) {
        p.y -= v.y; 
        p.x -= v.x;
      }

      // All positions, the target included, scroll with the world so they stay fixed in world
      // space.
      p.x -= Epona.v.x;
      p.y -= Epona.v.y;
      target.x -= Epona.v.x;
      target.y -= Epona.v.y;

      // The two sprites swap every 25 counter ticks.
      if (counter % 50 < 25)
      {
        image(PO1, p.x, p.y);
      } else {
        image(PO2, p.x, p.y);
      }

      // Hits land within 50 px and at most once per 30 frames; setting speedDownCount to -50 gives
      // 70 frames of reduced, reversed speed.
      if (dist(p.x, p.y, Epona.p.x, Epona.p.y) < 50 && cooldown >= 30)
      {
         heart.health --; 
         speedDownCount = -50;
         cooldown = 0;
      }
    }
  }

  /**
   * Landmark placed once in world units and then kept as a screen position that drawObj scrolls
   * each frame.
   */
  class envObj
  {
    PVector p, s;
    int col;
    PImage img;

    public void setObj(int col, float x, float y, PImage img)
    {
      p = new PVector(x * mapEngrowenator, y * mapEngrowenator);

      this.col = col;

      this.img = img;
    }

    public void drawObj()
    {
      fill(col);

      p.x -= Epona.v.x;
      p.y -= Epona.v.y;

      rectMode(CENTER);
      image(img, p.x, p.y);
    }
  }

  /**
   * Expects a points element of point rows carrying x1, y1, x2 and y2; values are parsed as ints
   * and stored as floats, each row becoming a 'f' segment.
   */
  public void getfencedata(PApplet parent, String filename )
  {
    // make the XMLElement called xml
    XMLElement xml = new XMLElement( parent, filename );

    // Get the point rows from the XML file
    XMLElement[] rows = xml.getChild( "points" ).getChildren( "point" );
    
    for (int i = 0; i < numFence; i++) {
      float x1 = parseInt(rows[i].getStringAttribute("x1"));
      float y1 = parseInt(rows[i].getStringAttribute("y1"));
      float x2 = parseInt(rows[i].getStringAttribute("x2"));
      float y2 = parseInt(rows[i].getStringAttribute("y2"));
      
      fence[i] = new obstacle();
      fence[i].setObstacle(x1, y1, x2, y2, 'f');
    }
  }
  
  /**
   * Same layout as the fence file plus x3 to y4, with each row becoming a four-cornered 'r'
   * obstacle.
   */
  public void getrockdata(PApplet parent, String filename )
  {
      // make the XMLElement called xml
      XMLElement xml = new XMLElement( parent, filename );

      // Get the point rows from the XML file
      XMLElement[] rows = xml.getChild( "points" ).getChildren( "point" );
      
      for (int i = 0; i < numRock; i++) {
        float x1 = parseInt(rows[i].getStringAttribute("x1"));
        float y1 = parseInt(rows[i].getStringAttribute("y1"));
        float x2 = parseInt(rows[i].getStringAttribute("x2"));
        float y2 = parseInt(rows[i].getStringAttribute("y2"));
        float x3 = parseInt(rows[i].getStringAttribute("x3"));
        float y3 = parseInt(rows[i].getStringAttribute("y3"));
        float x4 = parseInt(rows[i].getStringAttribute("x4"));
        float y4 = parseInt(rows[i].getStringAttribute("y4"));
        
        rocks[i] = new obstacle();
        rocks[i].setObstacle(x1, y1, x2, y2, x3, y3, x4, y4, 'r');
      }
  }
 
  /**
   * One grass tile with a random texture, moved with the scroll and wrapped around the screen
   * edges.
   */
  class backmap {
    float x, y, w, h, rx, ry;

    PImage tex, tex2, tex3;
    int pix, pix2, pix3;
    
    public void setobj(float x, float y) 
    {
      this.x = x;
      this.y = y;
      
      PImage image = createImage(tilesize, tilesize, RGB);
      image.loadPixels();
      // Fills the texture in 2x2 blocks, so tilesize must be even for px+dx and py+dy to stay
      // inside the image.
      for (int px = 0; px < tilesize; px += 2)
      {
        for (int py = 0; py < tilesize; py += 2)
        {
          // Each block takes a random light green.
          pix = color(random(100,140), random(200, 255), random(100, 120));
          for (int dx = 0; dx <= 1; dx++)
          {
            for (int dy = 0; dy <= 1; dy++)
            {
              image.pixels[tilesize*(py+dy)+(px+dx)] = pix;
            }
          }
        }
      }
      
      image.updatePixels();
      
      tex = image;
    }

    public void drawobj()
    {
      x -= Epona.v.x;
      y -= Epona.v.y;
      
      // Tiles that leave one side reappear on the other by one wrap period; for example, x = -52
      // becomes -52 + 1250 = 1198.
      if (x < 0-tilesize) x += (width+tilesize);
      if (x > width) x -= (width+tilesize);
      if (y < 0-tilesize) y += (height+tilesize);
      if (y > height) y -= (height+tilesize);
      
      image(tex, x, y);
    }
  }
  
  hearts heart = new hearts();
  
  /**
   * HUD health bar; drawhearts is also where the loss is detected.
   */
  class hearts
  {
    float ox = 840;
    float x, y = 30;
    
    int health = 20, maxhealth = 20;
    
    public void drawhearts()
    {
      if (health <= 0) WinLose = -1;
      
      x = ox;
      
      // Draws health full hearts, then maxhealth-health hurt ones, starting at x = 840.
      for (int i = 0; i < health; i++) 
      {
        // Hurt hearts use BigHeart's width for spacing as well, so both sprites share the same 2
        // px gap.
        image(BigHeart, x, y);
        x += BigHeart.width + 2; 
      }

      for (int i = health; i < maxhealth; i++)
      {
        image(BigHurt, x, y);
        x += BigHeart.width + 2;
      }
    }
  }
  
  /**
   * Pickup hearts that drift toward the horse and heal it by one.
   */
  class colhearts
  {
    float UDrandomiser, LRrandomiser;
    PVector p;
    
    public void sethearts()
    {
      p = new PVector(0, 0);
      
      UDrandomiser = random(-1, 1);
      LRrandomiser = random(-1, 1);
    
      // Spawns x in [-1000, 0] or [width, width+1000], and y in [-1000, 0] or [height, 1000],
      // which is only 350 px below the screen.
      if (LRrandomiser < 0) {
        p.x = random(-1000, 0);
      } else {
        p.x = random(width, width + 1000);
      }
      
      if (UDrandomiser < 0) {
        p.y = random(-1000, 0);
      } else {
        p.y = random(height, 1000);
      }
      
    }
    
    public void drawhearts()
    {
      // Within 100 px, and only while hurt, a heart moves a tenth of the remaining distance toward
      // the horse each frame.
      if (dist(p.x, p.y, Epona.p.x, Epona.p.y) < 100 && heart.health < heart.maxhealth) {
        p.x += (Epona.p.x - p.x) / 10;
        p.y += (Epona.p.y - p.y) / 10;
      }
      
      p.x -= Epona.v.x;
      p.y -= Epona.v.y;
      
      image(SmallHeart, p.x, p.y);
      
      // Collection needs 30 px and missing health; at full health hearts neither drift nor get
      // picked up.
      if (dist(Epona.p.x, Epona.p.y, p.x, p.y) < 30 && heart.health < heart.maxhealth) {
        heart.health ++;
        sethearts();
      }
      
      // Hearts left more than 2000 px behind respawn near the screen.
      if (dist(Epona.p.x, Epona.p.y, p.x, p.y) > 2000) sethearts();
    }
  }
    
  /**
   * Player horse: it reads the key flags, derives v and rot, and records how far the world has
   * scrolled.
   */
  class horse 
  {
    PVector p, v, lastp, FromStart;
    /**
     * rot is measured clockwise from straight up in eighths of a turn; walk and run are the speeds
     * targeted without and with dash.
     */
    float rot, _rot, animcount = 0, speed = 3, walk = 3, run = 9;

    boolean carry;
    boolean f, r, l, b, dash, jumping = false;

    int jumpcount;

    public void sethorse(float x, float y) 
    {
      p = new PVector(width/2, height/2);
      v = new PVector(0, 0);
      FromStart = new PVector(0, 0);
      carry = false;
    }

    public void drawhorse() 
    {
      lastp = new PVector(p.x, p.y);
      
      // Set speed
      if (dash) { 
        // Speed eases 1/20 of the gap each frame; from 3, the first dash frame gives 3 + 6/20 =
        // 3.3.
        speed += ((run - speed))/20;
      } else {
        speed += ((walk - speed))/20;
      }

      // Handles directional keys
      if (r && f) {
        // Diagonals split speed evenly so the total stays the same; speed 3 gives 2.12 on each
        // axis.
        v.x = sqrt(speed*speed/2);
        v.y = -sqrt(speed*speed/2);
        rot = PI/4;
      } else if (r && b) {
        v.x = sqrt(speed*speed/2);
        v.y = sqrt(speed*speed/2);
        rot = PI/4 * 3;
      } else if (l && f) {
        v.x = -sqrt(speed*speed/2);
        v.y = -sqrt(speed*speed/2);
        rot = PI/4 * 7;
      } else if (l && b) {
        v.x = -sqrt(speed*speed/2);
        v.y = sqrt(speed*speed/2);
        rot = PI/4 * 5;
      } else if (b) {
        // On a single axis the other component decays by 1/20 per frame, leaving a short drift.
        v.y = speed;
        v.x += (0 - v.x) / 20;
        rot = PI;
      } else if (f) {
        v.y =-speed;
        v.x += (0 - v.x) / 20;
        rot = 0;
      } else if (r) {
        v.x = speed;
        v.y += (0 - v.y) / 20;
        rot = PI/2;
      } else if (l) {
        v.x = -speed;
        v.y += (0 - v.y) / 20;
        rot = PI/2 * 3;
      } else {
        v.x += (0 - v.x) / 20;
        v.y += (0 - v.y) / 20;
        // With no keys held, speed resets to 0, so the next movement ramps up from 0 (0.15 in its
        // first frame).
        speed = 0;
      }

      // Where in the landscape are you
      FromStart.x += v.x;
      // Accumulated scroll: p + FromStart is the horse's world position, which the 'x' and 'c'
      // keys print.
      FromStart.y += v.y;

      // Draw horse
      pushMatrix();
      // Every sprite here is drawn with an extra HALF_PI turn on top of its facing.
      translate(p.x, p.y);
      rotate(rot + HALF_PI);

      // At walk speed animcount gains 1.5 per frame, showing Epona1 up to 10 and Epona2 until 20,
      // then wrapping.
      animcount += speed / 2;

      if (jumping)
      {
        // A jump shows EponaJ for 21 frames, and jumping stays true that long so colDet keeps
        // letting the horse through.
        jumpcount ++;
        image(EponaJ, 0, 0);

        if (jumpcount > 20) {
          jumping = false;
          jumpcount = 0;
        }
      } else if (animcount <= 10) {
        image(Epona1, 0, 0);
      } else if (animcount >= 20) {
        animcount = 0;
        image(Epona2, 0, 0);
      } else {
        image(Epona2, 0, 0);
      }

      popMatrix();
    }
  }

  /**
   * Builds a sprite from XML: graphic/row entries of comma-separated one-letter codes, plus
   * colours/col entries with colr, colg and colb. Letters a to e map to colours 0 to 4, f is
   * transparent, and any other letter repeats the previous cell's colour.
   */
  public PImage loadgraphic(PApplet parent, String filename)
  {
    int scale = 1; // setup to change scale of sprite
    XMLElement xml = new XMLElement( parent, filename );
    XMLElement[] rows = xml.getChild( "graphic" ).getChildren( "row" );
    String[] data = split(rows[0].getContent(), ",");
    // Sized from the first row's length, so every row needs exactly that many entries.
    char[][] pic = new char[data.length][rows.length];   

    for (int i = 0; i < rows.length; i++)
    {
      // After the loop, data holds the last row, whose length sets the image height below.
      data = split(rows[i].getContent(), ",");

      for (int j = 0; j < data.length; j++)
      {
        pic[j][i] = data[j].charAt(0);
      }
    }

    XMLElement[] cols = xml.getChild("colours").getChildren("col");

    int c0r = parseInt(cols[0].getStringAttribute("colr"));
    int c0b = parseInt(cols[0].getStringAttribute("colb"));
    int c0g = parseInt(cols[0].getStringAttribute("colg"));

    int c1r = parseInt(cols[1].getStringAttribute("colr"));
    int c1b = parseInt(cols[1].getStringAttribute("colb"));
    int c1g = parseInt(cols[1].getStringAttribute("colg"));

    int c2r = parseInt(cols[2].getStringAttribute("colr"));
    int c2b = parseInt(cols[2].getStringAttribute("colb"));
    int c2g = parseInt(cols[2].getStringAttribute("colg"));

    int c3r = parseInt(cols[3].getStringAttribute("colr"));
    int c3b = parseInt(cols[3].getStringAttribute("colb"));
    int c3g = parseInt(cols[3].getStringAttribute("colg"));

    int c4r = parseInt(cols[4].getStringAttribute("colr"));
    int c4b = parseInt(cols[4].getStringAttribute("colb"));
    int c4g = parseInt(cols[4].getStringAttribute("colg"));

    int pix = 0;
    
    // The image is the grid transposed, because file row i becomes image column i, each cell turns
    // into a 2x2 block, and ARGB keeps 'f' cells see-through.
    PImage image = createImage(rows.length * scale * 2, data.length * scale * 2, ARGB);
    image.loadPixels();
    for (int x = 0; x < rows.length* scale * 2; x += 2)
    {
      for (int y = 0; y < data.length* scale * 2; y += 2)
      {
        // x indexes file rows and y indexes entries within a row, which matches pic[entry][row].
        switch(pic[y/(scale*2)][x/(scale*2)])
        {
        case 'a':
          pix = color(c0r, c0g, c0b, 255);
          break;

        case 'b':
          pix = color(c1r, c1g, c1b, 255);
          break;

        case 'c':
          pix = color(c2r, c2g, c2b, 255);
          break;

        case 'd':
          pix = color(c3r, c3g, c3b, 255);
          break;

        case 'e':
          pix = color(c4r, c4g, c4b, 255);
          break;

        case 'f':
          pix = color(0, 0, 0, 0);
          break;
        }

        // With scale 1, dx and dy each run 0 to 1, filling the cell's 2x2 block.
        for (int dx = 0; dx <= scale; dx++)
        {
          for (int dy = 0; dy <= scale; dy++)
          {
            image.pixels[(y+dy) * image.width + (x+dx)] = pix;
          }
        }
      }
    }

    image.updatePixels();

    return image;
  }
  
  /**
   * Current leg of the game; loadlevel runs at each pickup and sets that leg's destination.
   */
  int level = 1;
  public void loadlevel() 
  {
    switch (level)
    {
      // Odd levels carry Link and even ones Sheik, since finishlevel swaps carry; level 1 takes
      // Link from Lonlon to Kokiri, and level 2 takes Sheik from Castle to Kakariko.
      case 1: target.setloc(3); break;
      case 2: target.setloc(6); break;
      case 3: target.setloc(6); break;
      case 4: target.setloc(0); break;
      case 5: target.setloc(2); break;
      // While Sheik rides in level 6, Link is moved to Hylia so level 7 picks him up there.
      case 6: target.setloc(1); Link.setjerk(0); break;
      case 7: target.setloc(6); break;
      case 8: target.setloc(6); break;
      case 9: target.setloc(5); break;
      case 10: target.setloc(4); break;
      case 11: target.setloc(4); break;
      case 12: WinLose = 1; break;
    }
  }
 
  public void finishlevel()
  {
    // As a reward, every pickup heart is gathered within 100 px of the horse.
    for (int i = 0; i < numHearts; i++) {
      colheart[i].p.x = Epona.p.x + random(-100, 100);
      colheart[i].p.y = Epona.p.y + random(-100, 100); 
    }
    
    flashing = true;
    // flash subtracts 20 before drawing, so the white overlay fades over about 13 frames from 230
    // down.
    alph = 250;
    
    Epona.carry = false;
    locdraw = false;
    
    // The delivered passenger becomes unpickable and the other one becomes pickable, so the next
    // pickup only happens at the other passenger's position.
    if (carry == 'L') { 
      Link.delivered = true;
      carry = 'S'; 
      Sheik.delivered = false;
    } else { 
      Link.delivered = false;
      Sheik.delivered = true;
      carry = 'L';
    }
    
    level ++;
    
    switch (level) 
    {
      case 1: Sheik.setjerk(4); break;
    }
  }

  icon iZora = new icon();
  icon iCastle = new icon();
  icon iLonlon = new icon();
  icon iKokiri = new icon();
  icon iHylia = new icon();
  icon iGerudo = new icon();
  icon iKakariko = new icon();

  /**
   * Screen-space spot of the active passenger for the minimap, pulled in to the map's rim when too
   * far away; shrinker is the world-to-map scale.
   */
  PVector LinkSpot = new PVector(0, 0);
  float ang, shrinker = 20;

  /**
   * Round minimap centred at (1050, 500) with the horse at its centre; a screen point (x, y) maps
   * to p + ((x - width/2)/20, (y - height/2)/20), so something 1000 px right of the horse shows 50
   * px right of centre, and the 100 px radius covers 2000 px.
   */
  class minimap 
  {
    float w = 200, h = 200;
    PVector p = new PVector(1050, 500), person = new PVector(0, 0);

    int col1, col2;

    public void drawmap() 
    {
      rectMode(CENTER);

      image(iGPS, p.x, p.y);

      // Four white dots mark the horse at the map's centre.
      noStroke();
      fill(255);
      rect(p.x + 3, p.y, 3, 3);
      rect(p.x - 3, p.y, 3, 3);
      rect(p.x, p.y + 3, 3, 3);
      rect(p.x, p.y - 3, 3, 3);

      iZora.drawicon(Zora, pZora);
      iCastle.drawicon(Castle, pCastle);
      iLonlon.drawicon(Lonlon, pLonlon);
      iKokiri.drawicon(Kokiri, pKokiri);
      iGerudo.drawicon(Gerudo, pGerudo);
      iHylia.drawicon(Hylia, pHylia);  
      iKakariko.drawicon(Kakariko, pKakariko); 

      if (carry == 'L') { 
        person = new PVector(Link.p.x, Link.p.y); 
        col1 = color(0, 255, 0); 
        col2 = color(255, 255, 0);
      } else {
        col1 = color(0, 0, 255); 
        col2 = color(255, 0, 0);
        person = new PVector(Sheik.p.x, Sheik.p.y);
      }

      // Person relative to me
      if (dist(p.x, p.y, p.x + person.x / shrinker - width / 2 / shrinker, p.y + person.y / shrinker - height / 2 / shrinker) < w/2) {
        // Inside the radius the passenger is drawn where it really is.
        LinkSpot.x = person.x; 
        LinkSpot.y = person.y;
      } else {
        // Otherwise the angle from screen centre is rebuilt from asin; checking the three cases, a
        // passenger straight right gives 2π, one above gives -π/2, and one below gives 5π/2.
        ang = asin((person.x-width/2) / dist(width/2, height/2, person.x, person.y));

        if (person.y < height/2) {
          ang -= PI / 2;
        } else {
          ang = PI * 2 - ang + PI / 2;
        }

        // The spot is placed 2000 px from centre along that angle, which lands on the map's rim.
        LinkSpot.x = width /2 + cos(ang) * w/2 * shrinker;
        LinkSpot.y = height /2 + sin(ang) * w/2 * shrinker;
      }

      // draw me
      fill(col1);
      // The passenger shows as four corner dots in col1 around a centre dot in col2.
      rect(p.x + (LinkSpot.x / shrinker - width / 2 / shrinker) - 3, p.y + (LinkSpot.y / shrinker - height / 2 / shrinker) - 3, 3, 3);  
      rect(p.x + (LinkSpot.x / shrinker - width / 2 / shrinker) + 3, p.y + (LinkSpot.y / shrinker - height / 2 / shrinker) - 3, 3, 3);
      rect(p.x + (LinkSpot.x / shrinker - width / 2 / shrinker) + 3, p.y + (LinkSpot.y / shrinker - height / 2 / shrinker) + 3, 3, 3);
      rect(p.x + (LinkSpot.x / shrinker - width / 2 / shrinker) - 3, p.y + (LinkSpot.y / shrinker - height / 2 / shrinker) + 3, 3, 3);
      fill(col2);
      rect(p.x + (LinkSpot.x / shrinker - width / 2 / shrinker), p.y + (LinkSpot.y / shrinker - height / 2 / shrinker), 3, 3);  

      fill(255, 0, 0);

      for (int i = 0; i < numEnemy; i++) {
        // Enemies only show when inside the map's radius.
        if (dist(p.x, p.y, p.x + enemies[i].p.x / shrinker - width / 2 / shrinker, p.y + enemies[i].p.y / shrinker - height / 2 / shrinker) < w/2)
        {
          rect(p.x + (enemies[i].p.x / shrinker - width / 2 / shrinker), p.y + (enemies[i].p.y / shrinker - height / 2 / shrinker), 2, 2);
        }
      }
    }
  }  

  class icon
  {
    public void drawicon(envObj obj, PImage img) 
    {
      // The landmark's icon is drawn at its minimap position, but only within the map's radius.
      if (dist(0, 0, (obj.p.x - width / 2) / shrinker, (obj.p.y - height / 2) / shrinker) < GPS.w/2) 
      {
        fill(255);
        pushMatrix();
        translate(GPS.p.x + (obj.p.x - width / 2) / shrinker, GPS.p.y + (obj.p.y - height / 2) / shrinker);  
        rotate(HALF_PI);
        image(img, 0, 0);
        popMatrix();
      }
    }
  }

  /**
   * Passenger who waits in the world, glides to a nearby free horse, rides it, and is dropped by
   * finishlevel.
   */
  class jerk
  {
    PVector p = new PVector(100, 100);
    PImage im;
    boolean delivered = true;

    public void imageJerk(PImage im)
    {
      this.im = im;
    }

    /**
     * Indices match location.setloc, except that the Gerudo spot has no 200 px offset here.
     */
    public void setjerk(int index)
    {
      switch(index)
      {
      case 0:
        p = new PVector(Hylia.p.x, Hylia.p.y);
        break;

      case 1:
        p = new PVector(Lonlon.p.x, Lonlon.p.y);
        break;

      case 2:
        p = new PVector(Zora.p.x, Zora.p.y);
        break;

      case 3:
        p = new PVector(Kokiri.p.x, Kokiri.p.y);
        break;

      case 4:
        p = new PVector(Castle.p.x, Castle.p.y);
        break;

      case 5:
        p = new PVector(Gerudo.p.x, Gerudo.p.y);
        break;

      case 6:
        p = new PVector(Kakariko.p.x, Kakariko.p.y);
        break;
      }
    }

    public void drawjerk()
    {
      p.x -= Epona.v.x;
      p.y -= Epona.v.y;

      // Within 200 px of an empty horse, an undelivered passenger closes 1/20 of the gap each
      // frame.
      if (!Epona.carry && dist(p.x, p.y, Epona.p.x, Epona.p.y) < 200 && !delivered)
      {
        p.x += (Epona.p.x - p.x) / 20;
        p.y += (Epona.p.y - p.y) / 20;
      }

      if (dist(p.x, p.y, Epona.p.x, Epona.p.y) < 30 && !Epona.carry && !delivered)
      {
        // Pickup within 30 px, which also chooses the destination through loadlevel.
        p = new PVector(Epona.p.x, Epona.p.y);
        Epona.carry = true; 
        loadlevel();
      }

      // While riding, the passenger is snapped onto the horse each frame, switching on the marker
      // and the Navi pointer.
      if (dist(p.x, p.y, Epona.p.x, Epona.p.y) < 20 && Epona.carry)
      {
        p = new PVector(Epona.p.x, Epona.p.y);
        locdraw = true;
        navi.drawnavi();
      }

      pushMatrix();
      translate(p.x, p.y);
      // A riding passenger turns with the horse.
      if (Epona.carry)rotate(Epona.rot + PI);
      rotate(HALF_PI);
      image(im, 0, 0);
      popMatrix();
    }
    
    /**
     * Idle passenger: it only scrolls and draws.
     */
    public void dontmove() {
      p.x -= Epona.v.x;
      p.y -= Epona.v.y;
      
      pushMatrix();
      translate(p.x, p.y);
      rotate(HALF_PI);
      image(im, 0, 0);
      popMatrix();
    }
  }
  
  navi navi = new navi();
  
  /**
   * Guide sprite drawn only while a passenger rides, sitting 50 px from the horse toward target.
   */
  class navi 
  {
    PVector p = new PVector(0, 0);
    
    float animcount = 0, rot;
    int flapspeed = 10;
  
    PImage curstate;
    
    float distn = 50;
    
    navi() {
      // curstate is reassigned on the first drawnavi call, which runs with animcount 1.
      curstate = Navi1;
    }
    
    public void drawnavi() 
    {
      // Same atan folding as enemy; adding π when the target lies below flips the side, so a
      // target straight above gives rot 0 and places Navi 50 px above the horse.
      rot = atan((target.p.x - Epona.p.x) / (target.p.y - Epona.p.y));
      
      if (Epona.p.y < target.p.y) rot += PI;
      
      animcount ++;
      
      // Navi2 shows for animcount 1 to 9 and Navi1 for 10 to 19, and the frame at 20 resets the
      // count while keeping Navi1.
      if (animcount < flapspeed) {
        curstate = Navi2;
      } else if (animcount < flapspeed * 2) { 
        curstate = Navi1;
      } else {
        animcount = 0;
      }
      
      p.x = Epona.p.x - sin(rot) * distn;
      p.y = Epona.p.y - cos(rot) * distn;
      
      pushMatrix();
      translate(p.x, p.y);
      rotate(HALF_PI);
      image(curstate, 0, 0);
      popMatrix();
    }
  }
  
  /**
   * Type 'f' is a fence segment p1 to p2, and type 'r' is a rock with four corners; colDet tests
   * only the p1 to p2 segment for both.
   */
  class obstacle 
  {
    PVector p1, p2, p3, p4;
    char type;

    public void setObstacle(float x1, float y1, float x2, float y2, char type) 
    {
      p1 = new PVector(x1, y1);
      p2 = new PVector(x2, y2);
      this.type = type;
    }
    
    public void setObstacle(float x1, float y1, float x2, float y2, float x3, float y3, float x4, float y4, char type)
    {
      p1 = new PVector(x1, y1);
      p2 = new PVector(x2, y2);
      p3 = new PVector(x3, y3);
      p4 = new PVector(x4, y4);
      this.type = type;
    }

    public void colDet() {
      // Tests the horse's next position with a 5 px margin; on a 100 px segment a point 20 px off
      // its middle sums 2·√(50²+20²) ≈ 107.7, which is more than 105, so it does not collide.
      if (dist(p1.x, p1.y, Epona.p.x + Epona.v.x, Epona.p.y + Epona.v.y) + dist(p2.x, p2.y, Epona.p.x + Epona.v.x, Epona.p.y + Epona.v.y) < dist(p1.x, p1.y, p2.x, p2.y) + 5)
      {
        // A fence taken above speed 7 (only reachable while dashing), or any obstacle met while
        // already jumping, starts or continues a jump and eases speed back toward walk.
        if ((Epona.speed > 7 && type == 'f') || Epona.jumping) {
          Epona.speed += ((Epona.walk - Epona.speed))/20;
          Epona.jumping = true;
        } else {
          // Otherwise the horse bounces: v is reversed for this frame's scroll.
          Epona.v.x = -Epona.v.x;
          Epona.v.y = -Epona.v.y;

          // The passengers scroll after drawhorse, which turns v forward again only on an axis
          // whose key is held. There they are moved back by the two velocities' difference.
          if (Epona.l || Epona.r) Link.p.x -= Epona.v.x * 2;
          if (Epona.f || Epona.b) Link.p.y -= Epona.v.y * 2;

          if (Epona.l || Epona.r) Sheik.p.x -= Epona.v.x * 2;
          if (Epona.f || Epona.b) Sheik.p.y -= Epona.v.y * 2;
          
          // A bounce cancels the dash, so speed eases back toward walk.
          Epona.dash = false;
        }
      }
    }

    public void drawObstacle() {           
      // Obstacles live in screen space like everything else and scroll by v.
      p1.x -= Epona.v.x;
      p1.y -= Epona.v.y;

      p2.x -= Epona.v.x;
      p2.y -= Epona.v.y;
      
      if (this.type == 'f') fenceline(p1.x, p2.x, p1.y, p2.y);
      else
      {
        // Only the nine-argument setObstacle sets p3 and p4, so this branch needs obstacles built
        // that way.
        p3.x -= Epona.v.x;
        p3.y -= Epona.v.y;
        p4.x -= Epona.v.x;
        p4.y -= Epona.v.y;
        rocks(p1.x, p2.x, p1.y, p2.y, p3.x, p4.x, p3.y, p4.y);
      }
    }
  }
  
  public void rocks(float x1, float x2, float y1, float y2, float x3, float x4, float y3, float y4)
  {
    fill(200, 150, 100);  
    beginShape();    
      // Corners are joined in the order 1, 2, 4, 3, giving edges 1–2, 2–4, 4–3 and 3–1, so p1–p2
      // and p3–p4 are opposite sides.
      vertex(x1, y1);
      vertex(x2, y2);
      vertex(x4, y4);
      vertex(x3, y3);
    endShape();
  }
  
  public void fenceline(float x1, float x2, float y1, float y2) {
    // Posts are placed every 20 px in x from p1 toward p2 along this slope; for a vertical fence
    // neither loop runs, so only the line is drawn.
    float slope = (y2-y1)/(x2-x1);
    
    stroke(color(170, 170, 51));
    strokeWeight(6);
    
    line(x1, y1, x2, y2);
    
    // Strokes are switched off afterwards, which also leaves the rock shapes drawn without
    // outlines.
    noStroke();

    if (x2 > x1) {
      for (int i = 0; i < x2 - x1; i += 20) 
      {
        image(fencePost, x1 + i, (y1) + i * slope);      
      }
    } else {
       for (int i = 0; i < x1 - x2; i += 20) {
         image(fencePost, x1 - i, (y1) - i * slope);
       }
    }
  }
  
  int alph = 100;

  public void flash() {
    // Drops by 20 per call and draws a white overlay at that alpha until it falls to 0 or below.
    alph -= 20;
   
    fill(255, alph);
    rectMode(CORNER);
    rect(0, 0, width, height);
      
    if (alph <= 0) flashing = false;
  }

  static public void main(String args[]) {   
    // Launches the sketch by its class name.
    PApplet.main(new String[] { "--bgcolor=#F0F0F0", "TheLegendOfLink" });
  }
}
