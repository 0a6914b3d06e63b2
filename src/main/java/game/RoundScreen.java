/*
 * Plays a round as a chain of screens 257 to 273. For each one, handleState gives the static
 * SidePanel players and the SpriteQueue panels, bats, stars and effects new positions, targets,
 * delays, labels, sounds and messages. The paint methods draw backgrounds, scrolling rows, panels
 * and cards from that shared state. Screen 257 must come first, because startRound creates the
 * queues and picks the activePlayer and opponent that every later case reads. The result compares
 * guess with cardDifference, the sign of the gap between the two card totals; 267 computes and
 * shows it, and 268 books it through recordOutcome.
 */
package game;

import javax.microedition.lcdui.Graphics;

public final class RoundScreen
{
   /**
    * activePlayer and opponent are chosen by startRound and selectNextPlayer. spectator and
    * extraPlayer are only read, in 273 and 271, so they must be set before those screens.
    */
   public static SidePanel activePlayer;
   public static SidePanel opponent;
   public static SidePanel spectator;
   public static SidePanel extraPlayer;
   /**
    * leftPanel shows the opponent's hand and rightPanel the active player's, both built by
    * layoutHand; leftBat and rightBat are rebuilt by animate on every call.
    */
   public static SpriteQueue leftPanel;
   public static SpriteQueue rightPanel;
   public static SpriteQueue leftBat;
   public static SpriteQueue rightBat;
   public static SpriteQueue stars;
   public static SpriteQueue effects;
   /**
    * Both are set by layoutHand relative to the hand's centre at y = 0, and animate adds them to
    * screenHeight / 2 to put the bats above and below the hand.
    */
   public static int topOffset;
   public static int bottomOffset;
   /**
    * Minus half a card height, set by layoutHand and used only in animate's 266 case.
    */
   private static int paddleOffset;
   /**
    * Width of image 67. A position of -slideDistance or screenWidth + slideDistance puts a panel
    * just outside the screen.
    */
   public static int slideDistance;
   /**
    * Reset to 0 by startRound; 273 keeps the lowest value as record2.
    */
   public static int roundCounter;
   /**
    * Filled by countCards. cardDifference reads whatever the last countCards left, so
    * recordOutcome in 268 depends on 267 having run.
    */
   private static int opponentCardTotal;
   private static int playerCardTotal;
   /**
    * The player's call, compared with cardDifference. animate and 267 handle -1 and 1 specially
    * and treat any other value like 0.
    */
   public static int guess;
   /**
    * Both are cleared at the start of every handleState call, so only the screen that sets them
    * shows them.
    */
   public static String[] message;
   public static String[] alertMessage;

   /**
    * Handles screen 262: resets Shake and relaunches the active player's cards, which paintSprites
    * draws.
    */
   public static void resetAll()
   {
      Shake.reset();
      Puck.launchAll( RoundScreen.activePlayer.cards );
   }
   /**
    * Keeps activePlayer at its own index and makes the panel just before it the opponent, wrapping
    * round: with 3 panels and activePlayer at 0, opponentIndex is -1 + 3 = 2. With a single panel
    * the opponent is the active player itself. activePlayer must be in SidePanel.panels, because
    * indexOf would give -1 and elementAt(-1) throws.
    */
   public static void selectNextPlayer()
   {
      final int index;
      int opponentIndex;
      if ( ( opponentIndex = ( index = SidePanel.panels.indexOf( RoundScreen.activePlayer ) ) - 1 ) < 0 )
      {
         opponentIndex += SidePanel.panels.size();
      }
      RoundScreen.activePlayer = (SidePanel) SidePanel.panels.elementAt( index );
      RoundScreen.activePlayer.state = 0;
      RoundScreen.opponent = (SidePanel) SidePanel.panels.elementAt( opponentIndex );
      RoundScreen.opponent.state = 1;
      // The opponent starts off the left edge at a third of the height, ready to slide in.
      RoundScreen.opponent.setPosition( -RoundScreen.slideDistance, Layout.screenHeight / 3 );
   }
   /**
    * Order matters here. SidePanel.setup must fill panels before firstElement is read.
    * slideDistance must be set before activePlayer is placed off the right edge and before
    * selectNextPlayer places the opponent off the left.
    */
   private static void startRound()
   {
      SidePanel.setup( 1 );
      RoundScreen.roundCounter = 0;
      RoundScreen.guess = 0;
      RoundScreen.leftPanel = new SpriteQueue();
      RoundScreen.rightPanel = new SpriteQueue();
      RoundScreen.leftBat = new SpriteQueue();
      RoundScreen.rightBat = new SpriteQueue();
      ( RoundScreen.effects = new SpriteQueue() ).clearItems();
      RoundScreen.effects.addBare( 60 );
      ( RoundScreen.stars = new SpriteQueue() ).clearItems();
      // Builds a 3 by 3 grid of image 77 around y = 0, stepping by the image's width: a width of
      // 10 gives x of 0, 12 and 24 and y of -8, 0 and 8.
      for ( int m = 0; m < 3; ++m )
      {
         for ( int n = 0; n < 3; ++n )
         {
            final int x = m * ( Layout.imageWidth( 77 ) + 2 );
            final int y = ( n - 1 ) * ( Layout.imageWidth( 77 ) - 2 );
            RoundScreen.stars.addItem( 77, 0, x, y );
         }
      }
      RoundScreen.slideDistance = Layout.imageWidth( 67 );
      ( RoundScreen.activePlayer = (SidePanel) SidePanel.panels.firstElement() ).setPosition( Layout.screenWidth + RoundScreen.slideDistance, Layout.screenHeight / 3 );
      selectNextPlayer();
      Layout.playSound( 5 );
      AdScreen.showAd();
   }
   /**
    * Clears message and every panel label first, so only the active player's new label remains.
    */
   public static void showResult()
   {
      RoundScreen.message = null;
      SidePanel.clearLabels();
      // Picks the label by guess alone: string 333 for 1, string 335 for any other value.
      if ( RoundScreen.guess == 1 )
      {
         RoundScreen.activePlayer.setLabel( Layout.getText( 333 ), 3000, Layout.screenWidth / 2 );
         return;
      }
      RoundScreen.activePlayer.setLabel( Layout.getText( 335 ), 3000, Layout.screenWidth / 2 );
   }
   /**
    * Stacks a hand vertically around y = 0. It adds a top cap of image 64, then for each card a
    * back of image 65 and a face of image 61 with the card's frame, then a bottom cap of image 66.
    * For card height 20 and 3 cards, firstY is -1 * 20 - 10 = -30, cards sit at -30, -10 and 10,
    * the caps at -40 and 20, topOffset becomes -50 and bottomOffset 30. An empty hand gives firstY
    * 0, topOffset -20 and bottomOffset 0.
    */
   public static void layoutHand( final SpriteQueue spriteQueue, final SidePanel sidePanel )
   {
      spriteQueue.clearItems();
      final int firstY;
      // -length / 2 truncates toward zero, so it equals -(length / 2); an odd count subtracts one
      // more half card height.
      firstY = -sidePanel.cards.length / 2 * Layout.imageHeight( 61 ) - Layout.imageHeight( 61 ) / 2 * ( sidePanel.cards.length % 2 );
      RoundScreen.topOffset = firstY - Layout.imageHeight( 61 );
      RoundScreen.paddleOffset = -( Layout.imageHeight( 61 ) / 2 );
      spriteQueue.addItem( 64, -200, 0, firstY - Layout.imageHeight( 61 ) / 2 );
      int i = 0;
      int y = firstY;
      while ( i < sidePanel.cards.length )
      {
         spriteQueue.addItem( 65, -200, 0, y );
         spriteQueue.addItem( 61, sidePanel.cards[i].frame, 0, y );
         y += Layout.imageHeight( 61 );
         ++i;
      }
      spriteQueue.addItem( 66, -200, 0, y - Layout.imageHeight( 61 ) / 2 );
      RoundScreen.bottomOffset = y;
   }
   /**
    * Rebuilds both bats from scratch on each call. For 259, 269 and 270, guess -1 gives leftBat
    * frame 0 and rightBat frame -80, and guess 1 gives the reverse. Any other guess gives both
    * bats frame -200 with phaseOffsets 100 and 0. The bats slide in from the top and bottom edges
    * to just above and below the hand that layoutHand laid out.
    */
   public static void animate( final int screen, final int delay )
   {
      RoundScreen.leftBat.clearItems();
      RoundScreen.rightBat.clearItems();
      switch ( screen )
      {
         case 259:
         case 269:
         case 270:
         {
            switch ( RoundScreen.guess )
            {
               case -1:
               {
                  RoundScreen.leftBat.addAt( 63, 0 );
                  RoundScreen.rightBat.addAt( 62, -80 );
                  break;
               }
               case 1:
               {
                  RoundScreen.leftBat.addAt( 63, -80 );
                  RoundScreen.rightBat.addAt( 62, 0 );
                  break;
               }
               default:
               {
                  RoundScreen.leftBat.addAt( 63, -200 );
                  RoundScreen.leftBat.phaseOffset = 100;
                  RoundScreen.rightBat.addAt( 62, -200 );
                  RoundScreen.rightBat.phaseOffset = 0;
                  break;
               }
            }
            RoundScreen.leftBat.setAll( Layout.screenWidth / 2, 0, Layout.screenWidth / 2, Layout.screenHeight / 2 + RoundScreen.topOffset );
            RoundScreen.rightBat.setAll( Layout.screenWidth / 2, Layout.screenHeight, Layout.screenWidth / 2, Layout.screenHeight / 2 + RoundScreen.bottomOffset );
            // Passing Integer.MIN_VALUE as delay leaves the delay unset for 259, 269 and 270. Case
            // 266 always sets it.
            if ( delay > Integer.MIN_VALUE )
            {
               RoundScreen.leftBat.setDelay( delay, 400 );
               RoundScreen.rightBat.setDelay( delay, 400 );
               break;
            }
            break;
         }
         // Case 266 uses two-thirds of the height plus paddleOffset instead of the hand offsets,
         // so layoutHand must already have set paddleOffset.
         case 266:
         {
            RoundScreen.leftBat.addAt( 63, 0 );
            RoundScreen.rightBat.addAt( 62, 0 );
            RoundScreen.leftBat.setAll( Layout.screenWidth / 2, 0, Layout.screenWidth / 2, ( Layout.screenHeight << 1 ) / 3 + RoundScreen.paddleOffset );
            RoundScreen.rightBat.setAll( Layout.screenWidth / 2, Layout.screenHeight, Layout.screenWidth / 2, ( Layout.screenHeight << 1 ) / 3 + RoundScreen.paddleOffset );
            RoundScreen.leftBat.setDelay( delay, 400 );
            RoundScreen.rightBat.setDelay( delay, 400 );
            break;
         }
      }
   }
   private static int midY(){return Layout.screenHeight / 2;}
   /**
    * Rebuilds both totals from zero, counting each card as frame + 1, so frame 0 is worth 1 and
    * frames 2 and 4 give 8.
    */
   private static void countCards()
   {
      RoundScreen.opponentCardTotal = 0;
      RoundScreen.playerCardTotal = 0;
      for ( int i = 0; i < RoundScreen.opponent.cards.length; ++i )
      {
         RoundScreen.opponentCardTotal += RoundScreen.opponent.cards[i].frame + 1;
      }
      for ( int j = 0; j < RoundScreen.activePlayer.cards.length; ++j )
      {
         RoundScreen.playerCardTotal += RoundScreen.activePlayer.cards[j].frame + 1;
      }
   }
   /**
    * Returns Layout.sign of the player total minus the opponent total from the last countCards
    * call; 267 calls countCards first.
    */
   public static int cardDifference()
   {
      return Layout.sign( RoundScreen.playerCardTotal - RoundScreen.opponentCardTotal );
   }
   /**
    * Books the round's result on the panels. A correct guess shows text 338 and raises
    * activePlayer.count. Otherwise a tie shows text 339, raises activePlayer.count and lowers
    * opponent.level, and any other result shows text 334 and lowers activePlayer.level.
    */
   private static void recordOutcome()
   {
      // Checked before the tie case, so a tie with guess 0 takes this branch.
      if ( cardDifference() == RoundScreen.guess )
      {
         HG.settings.put( "player_name", RoundScreen.activePlayer.label );
         RoundScreen.message = Layout.wrapText( Layout.formatText( Layout.getText( 338 ), HG.settings ), Layout.getFont( 5 ), Layout.screenWidth );
         ++RoundScreen.activePlayer.count;
         return;
      }
      if ( cardDifference() == 0 )
      {
         HG.settings.put( "player_name", RoundScreen.activePlayer.label );
         HG.settings.put( "opponent_name", RoundScreen.opponent.label );
         RoundScreen.message = Layout.wrapText( Layout.formatText( Layout.getText( 339 ), HG.settings ), Layout.getFont( 5 ), Layout.screenWidth );
         ++RoundScreen.activePlayer.count;
         --RoundScreen.opponent.level;
         return;
      }
      HG.settings.put( "player_name", RoundScreen.activePlayer.label );
      RoundScreen.message = Layout.wrapText( Layout.formatText( Layout.getText( 334 ), HG.settings ), Layout.getFont( 5 ), Layout.screenWidth );
      --RoundScreen.activePlayer.level;
   }
   /**
    * Tiles image 57 over the screen, then draws a row of image 58 at a third of the height whose
    * start sways with Layout.sin of elapsedTime / 10.
    */
   public static void paint( final Graphics g )
   {
      int x;
      for ( x = 0; x < Layout.screenWidth; x += Layout.imageWidth( 57 ) )
      {
         for ( int y = 0; y < Layout.screenHeight; y += Layout.imageHeight( 57 ) )
         {
            Layout.drawImage( g, x, y, 57 );
         }
      }
      // A positive offset is moved back by one tile so the row still starts at or left of 0: tile
      // width 40 and offset 3 give -37, then tiles at -37, 3, 43 and on.
      if ( ( x = Layout.imageWidth( 58 ) * Layout.sin( HG.elapsedTime / 10 ) / 65536 / 8 ) > 0 )
      {
         x -= Layout.imageWidth( 58 );
      }
      while ( x < Layout.screenWidth )
      {
         Layout.drawImage( g, x, Layout.screenHeight / 3, 58 );
         x += Layout.imageWidth( 58 );
      }
   }
   /**
    * Scrolls image 59 along the bottom edge by one unit per 50 of elapsedTime, wrapping every tile
    * width: width 32 and elapsedTime 1000 give 20, which is moved back to -12. The panels are
    * drawn afterwards, so they cover the row.
    */
   public static void paintForeground( final Graphics g )
   {
      int x;
      if ( ( x = HG.elapsedTime / 50 % Layout.imageWidth( 59 ) ) > 0 )
      {
         x -= Layout.imageWidth( 59 );
      }
      while ( x < Layout.screenWidth )
      {
         Layout.drawImage( g, x, Layout.screenHeight, 59 );
         x += Layout.imageWidth( 59 );
      }
      SidePanel.drawPanels( g, RoundScreen.activePlayer );
   }
   public static void paintBackground( final Graphics g )
   {
      int y = 0;
      while ( y < Layout.screenHeight )
      {
         int x = 0;
         while ( x < Layout.screenWidth )
         {
            Layout.drawImage( g, x, y, 78 );
            x += Layout.imageWidth( 78 );
         }
         y += Layout.imageHeight( 78 );
      }
   }

   /**
    * Uses the same three-pass order as the play screen, but over the active player's cards only:
    * all icons, then all pucks, then all flashes.
    */
   public static void paintSprites( final Graphics g )
   {
      for ( int i = 0; i < RoundScreen.activePlayer.cards.length; ++i )
      {
         RoundScreen.activePlayer.cards[i].drawIcon( g );
      }
      for ( int i = 0; i < RoundScreen.activePlayer.cards.length; ++i )
      {
         RoundScreen.activePlayer.cards[i].drawPuck( g );
      }
      for ( int i = 0; i < RoundScreen.activePlayer.cards.length; ++i )
      {
         RoundScreen.activePlayer.cards[i].drawFlash( g );
      }
   }
   /**
    * Because both texts are cleared first, screens that set neither, such as 262 and 263, show
    * none.
    */
   public static void handleState( final int screen )
   {
      RoundScreen.message = null;
      RoundScreen.alertMessage = null;
      switch ( screen )
      {
         case 257:
         {
            // The field is reset before startRound builds the new queues and players.
            Puck.resetField();
            startRound();
            break;
         }
         case 258:
         {
            RoundScreen.alertMessage = Layout.wrapText( Layout.getText( 222 ), Layout.getFont( 5 ), Layout.screenWidth );
            break;
         }
         case 259:
         {
            // The opponent's hand is laid out in leftPanel and moved from y = -100 to the middle.
            // animate then places the bats around it with delay 500, using the offsets layoutHand
            // has just set.
            layoutHand( RoundScreen.leftPanel, RoundScreen.opponent );
            RoundScreen.leftPanel.setAll( Layout.screenWidth / 2, -100, Layout.screenWidth / 2, Layout.screenHeight / 2 );
            RoundScreen.leftPanel.setDelay( 0, 800 );
            animate( screen, 500 );
            // player_name must be stored before formatText reads HG.settings. Every message
            // below follows the same order.
            HG.settings.put( "player_name", RoundScreen.activePlayer.label );
            RoundScreen.message = Layout.wrapText( Layout.formatText( Layout.getText( 336 ), HG.settings ), Layout.getFont( 5 ), Layout.screenWidth );
            RoundScreen.opponent.setLabel( null, 0, 0 );
            RoundScreen.activePlayer.setLabel( null, 0, 0 );
            RoundScreen.activePlayer.setPhase( 1 );
            // effects moves one image 60 width right of its current x and to just below the bottom
            // edge.
            RoundScreen.effects.setTarget( RoundScreen.effects.curX + Layout.imageWidth( 60 ), Layout.screenHeight + Layout.imageHeight( 60 ) );
            RoundScreen.effects.setDelay( 0, 1000 );
            break;
         }
         case 260:
         {
            HG.settings.put( "player_name", RoundScreen.activePlayer.label );
            RoundScreen.message = Layout.wrapText( Layout.formatText( Layout.getText( 280 ), HG.settings ), Layout.getFont( 5 ), Layout.screenWidth );
            RoundScreen.opponent.setLabel( null, 0, 0 );
            RoundScreen.activePlayer.setLabel( null, 0, 0 );
            RoundScreen.effects.setTarget( RoundScreen.effects.curX + Layout.imageWidth( 60 ), Layout.screenHeight + Layout.imageHeight( 60 ) );
            RoundScreen.effects.setDelay( 0, 1000 );
            break;
         }
         case 261:
         {
            // Clears the table. The bats return to the top and bottom edges, leftPanel and the
            // opponent slide off the left, the stars slide in from the right edge to the centre,
            // and activePlayer moves to the left quarter.
            RoundScreen.leftBat.setTarget( Layout.screenWidth / 2, 0 );
            RoundScreen.leftBat.setDelay( 0, 500 );
            RoundScreen.rightBat.setTarget( Layout.screenWidth / 2, Layout.screenHeight );
            RoundScreen.rightBat.setDelay( 0, 500 );
            RoundScreen.leftPanel.setTarget( -RoundScreen.slideDistance, midY() );
            RoundScreen.leftPanel.setDelay( 0, 500 );
            RoundScreen.stars.setAll( Layout.screenWidth, midY(), Layout.screenWidth / 2, midY() );
            RoundScreen.stars.setDelay( 1000, 800 );
            RoundScreen.opponent.setTarget( -RoundScreen.slideDistance, midY() );
            RoundScreen.opponent.setDelay( 0, 400 );
            RoundScreen.activePlayer.setTarget( Layout.screenWidth / 4, midY() );
            RoundScreen.activePlayer.state = 1;
            RoundScreen.activePlayer.setPhase( 0 );
            RoundScreen.activePlayer.setStage( 1 );
            RoundScreen.activePlayer.setDelay( 500, 800 );
            showResult();
            RoundScreen.effects.setAll( Layout.screenWidth + Layout.imageWidth( 60 ), Layout.screenHeight + Layout.imageHeight( 60 ), Layout.screenWidth + Layout.imageWidth( 60 ) / 4, Layout.screenHeight );
            RoundScreen.effects.setDelay( 1000, 2000 );
            break;
         }
         case 262:
         {
            resetAll();
            break;
         }
         case 263:
         {
            break;
         }
         case 264:
         {
            // 264 raises the active player's hand from below the screen to two-thirds height; 265
            // first relaunches the cards, then slides the hand in from the left instead.
            layoutHand( RoundScreen.rightPanel, RoundScreen.activePlayer );
            RoundScreen.rightPanel.setAll( Layout.screenWidth / 2, Layout.screenHeight + RoundScreen.slideDistance, Layout.screenWidth / 2, ( Layout.screenHeight << 1 ) / 3 );
            RoundScreen.rightPanel.setDelay( 0, 1500 );
            break;
         }
         case 265:
         {
            Puck.launchAll( RoundScreen.activePlayer.cards );
            layoutHand( RoundScreen.rightPanel, RoundScreen.activePlayer );
            RoundScreen.rightPanel.setAll( -RoundScreen.slideDistance, ( Layout.screenHeight << 1 ) / 3, Layout.screenWidth / 2, ( Layout.screenHeight << 1 ) / 3 );
            RoundScreen.rightPanel.setDelay( 0, 1500 );
            break;
         }
         case 266:
         {
            Layout.playSound( 4 );
            // Puts activePlayer at three quarters of the width and the opponent at one quarter. It
            // then spreads the two hands one image 65 width to each side of the centre, with the
            // opponent's dropping in from above.
            RoundScreen.activePlayer.setPosition( Layout.screenWidth * 3 / 4, midY() );
            RoundScreen.activePlayer.state = 0;
            RoundScreen.activePlayer.setStage( 0 );
            RoundScreen.opponent.setPosition( Layout.screenWidth / 4, midY() );
            RoundScreen.rightPanel.setAll( Layout.screenWidth / 2, ( Layout.screenHeight << 1 ) / 3, Layout.screenWidth / 2 + Layout.imageWidth( 65 ), ( Layout.screenHeight << 1 ) / 3 );
            RoundScreen.rightPanel.setDelay( 1000, 500 );
            RoundScreen.leftPanel.setAll( Layout.screenWidth / 2 - Layout.imageWidth( 65 ), -RoundScreen.slideDistance, Layout.screenWidth / 2 - Layout.imageWidth( 65 ), ( Layout.screenHeight << 1 ) / 3 );
            RoundScreen.leftPanel.setDelay( 500, 1000 );
            // animate's 266 case reads paddleOffset, last set by the layoutHand calls of earlier
            // screens.
            animate( screen, 1000 );
            break;
         }
         case 267:
         {
            countCards();
            // Shifts the hands by half an image 65 width. -1 lowers rightPanel and raises
            // leftPanel, 1 does the reverse, and 0 brings both half a width towards the centre.
            switch ( cardDifference() )
            {
               case -1:
               {
                  RoundScreen.rightPanel.setTarget( Layout.screenWidth / 2 + Layout.imageWidth( 65 ), ( Layout.screenHeight << 1 ) / 3 + Layout.imageWidth( 65 ) / 2 );
                  RoundScreen.leftPanel.setTarget( Layout.screenWidth / 2 - Layout.imageWidth( 65 ), ( Layout.screenHeight << 1 ) / 3 - Layout.imageWidth( 65 ) / 2 );
                  break;
               }
               case 0:
               {
                  RoundScreen.rightPanel.setTarget( Layout.screenWidth / 2 + Layout.imageWidth( 65 ) / 2, ( Layout.screenHeight << 1 ) / 3 );
                  RoundScreen.leftPanel.setTarget( Layout.screenWidth / 2 - Layout.imageWidth( 65 ) / 2, ( Layout.screenHeight << 1 ) / 3 );
                  break;
               }
               case 1:
               {
                  RoundScreen.rightPanel.setTarget( Layout.screenWidth / 2 + Layout.imageWidth( 65 ), ( Layout.screenHeight << 1 ) / 3 - Layout.imageWidth( 65 ) / 2 );
                  RoundScreen.leftPanel.setTarget( Layout.screenWidth / 2 - Layout.imageWidth( 65 ), ( Layout.screenHeight << 1 ) / 3 + Layout.imageWidth( 65 ) / 2 );
                  break;
               }
            }
            RoundScreen.rightPanel.setDelay( 500, 1000 );
            RoundScreen.leftPanel.setDelay( 500, 1000 );
            // A correct guess of 0 on a tie lands here rather than in the tie branch, so it shows
            // text 337.
            if ( RoundScreen.guess == cardDifference() )
            {
               // points rises only while the player isHuman(), because of the short-circuit. When
               // it beats HG.record1, it and the player's label become the new record.
               if ( RoundScreen.activePlayer.isHuman() && ++RoundScreen.activePlayer.points > HG.record1 )
               {
                  HG.record1 = RoundScreen.activePlayer.points;
                  HG.record1Text = RoundScreen.activePlayer.label;
               }
               HG.settings.put( "player_name", RoundScreen.activePlayer.label );
               RoundScreen.message = Layout.wrapText( Layout.formatText( Layout.getText( 337 ), HG.settings ), Layout.getFont( 5 ), Layout.screenWidth );
               Layout.playSound( 19 );
               RoundScreen.activePlayer.setPhase( 2 );
            }
            else if ( cardDifference() == 0 )
            {
               // A tie that was not guessed still raises points under the same isHuman rule. It
               // sets alertMessage rather than message and gives a label picked by
               // Layout.randomRange(328, 332).
               if ( RoundScreen.activePlayer.isHuman() && ++RoundScreen.activePlayer.points > HG.record1 )
               {
                  HG.record1 = RoundScreen.activePlayer.points;
                  HG.record1Text = RoundScreen.activePlayer.label;
               }
               HG.settings.put( "player_name", RoundScreen.activePlayer.label );
               RoundScreen.alertMessage = Layout.wrapText( Layout.formatText( Layout.getText( 327 ), HG.settings ), Layout.getFont( 5 ), Layout.screenWidth );
               HG.settings.put( "player_name", RoundScreen.activePlayer.label );
               RoundScreen.activePlayer.setLabel( Layout.formatText( Layout.getText( Layout.randomRange( 328, 332 ) ), HG.settings ), 5000, ( Layout.screenWidth << 1 ) / 3 );
               Layout.playSound( 21 );
               RoundScreen.activePlayer.setPhase( 2 );
               RoundScreen.opponent.setPhase( 3 );
            }
            else
            {
               // A wrong guess shows text 340 with sound 22 and phase 4, and earns no point.
               HG.settings.put( "player_name", RoundScreen.activePlayer.label );
               RoundScreen.message = Layout.wrapText( Layout.formatText( Layout.getText( 340 ), HG.settings ), Layout.getFont( 5 ), Layout.screenWidth );
               Layout.playSound( 22 );
               RoundScreen.activePlayer.setPhase( 4 );
            }
            // For a correct guess, -1 replaces rightBat and 1 replaces leftBat with frame -80; a
            // correct 0 matches no case and leaves both bats unchanged. A missed tie sets both
            // bats to -80. A wrong -1 or 1 adds image 34 half a bat height beyond rightBat or
            // leftBat respectively, and a wrong 0 adds nothing.
            if ( RoundScreen.guess == cardDifference() )
            {
               switch ( RoundScreen.guess )
               {
                  case -1:
                  {
                     RoundScreen.rightBat.clearItems();
                     RoundScreen.rightBat.addAt( 62, -80 );
                     break;
                  }
                  case 1:
                  {
                     RoundScreen.leftBat.clearItems();
                     RoundScreen.leftBat.addAt( 63, -80 );
                     break;
                  }
               }
            }
            else if ( cardDifference() == 0 )
            {
               RoundScreen.rightBat.clearItems();
               RoundScreen.rightBat.addAt( 62, -80 );
               RoundScreen.leftBat.clearItems();
               RoundScreen.leftBat.addAt( 63, -80 );
               RoundScreen.rightBat.phaseOffset = 0;
               RoundScreen.leftBat.phaseOffset = 0;
            }
            else
            {
               switch ( RoundScreen.guess )
               {
                  case -1:
                  {
                     RoundScreen.rightBat.addItem( 34, -200, 0, Layout.imageHeight( 62 ) / 2 );
                     break;
                  }
                  case 1:
                  {
                     RoundScreen.leftBat.addItem( 34, -200, 0, -Layout.imageHeight( 63 ) / 2 );
                     break;
                  }
               }
            }
            break;
         }
         case 268:
         {
            // recordOutcome uses the totals from 267's countCards, so 268 must follow 267. The
            // bats then leave, and the panels slide off opposite sides keeping their current y.
            recordOutcome();
            RoundScreen.leftBat.setTarget( Layout.screenWidth / 2, 0 );
            RoundScreen.rightBat.setTarget( Layout.screenWidth / 2, Layout.screenHeight );
            RoundScreen.leftBat.setDelay( 0, 500 );
            RoundScreen.rightBat.setDelay( 0, 500 );
            RoundScreen.leftPanel.setTarget( -RoundScreen.slideDistance, RoundScreen.leftPanel.curY );
            RoundScreen.leftPanel.setDelay( 0, 500 );
            RoundScreen.rightPanel.setTarget( Layout.screenWidth + RoundScreen.slideDistance, RoundScreen.rightPanel.curY );
            RoundScreen.rightPanel.setDelay( 0, 500 );
            break;
         }
         case 269:
         {
            Layout.playSound( 19 );
            // The active player slides in from the right edge to three quarters of the width while
            // the opponent moves to the left quarter, and effects sweep along the bottom.
            RoundScreen.activePlayer.setAll( Layout.screenWidth + RoundScreen.slideDistance, Layout.screenHeight / 3, Layout.screenWidth * 3 / 4, midY() );
            RoundScreen.activePlayer.setDelay( 500, 900 );
            RoundScreen.activePlayer.state = 0;
            RoundScreen.opponent.setTarget( Layout.screenWidth / 4, midY() );
            RoundScreen.opponent.setDelay( 600, 1100 );
            RoundScreen.opponent.state = 1;
            RoundScreen.opponent.setPhase( 0 );
            RoundScreen.effects.setAll( 0, Layout.screenHeight, ( Layout.screenWidth << 1 ) / 3 + Layout.imageWidth( 60 ), Layout.screenHeight );
            RoundScreen.effects.setDelay( 0, 2000 );
            break;
         }
         case 270:
         {
            Layout.playSound( 5 );
            // activePlayer takes the left quarter, the opponent slides off the left edge, and both
            // labels are cleared.
            RoundScreen.activePlayer.setTarget( Layout.screenWidth / 4, midY() );
            RoundScreen.activePlayer.setDelay( 500, 700 );
            RoundScreen.activePlayer.setPhase( 0 );
            RoundScreen.activePlayer.state = 0;
            RoundScreen.opponent.setTarget( -RoundScreen.slideDistance, midY() );
            RoundScreen.opponent.setDelay( 600, 500 );
            RoundScreen.opponent.state = 1;
            RoundScreen.opponent.setPhase( 0 );
            RoundScreen.opponent.setLabel( null, 0, 0 );
            RoundScreen.activePlayer.setLabel( null, 0, 0 );
            break;
         }
         case 271:
         {
            // extraPlayer enters from the right edge to the centre, with a label picked by
            // Layout.randomRange(322, 326).
            RoundScreen.extraPlayer.setAll( Layout.screenWidth + RoundScreen.slideDistance, Layout.screenHeight / 3, Layout.screenWidth / 2, midY() );
            RoundScreen.extraPlayer.setDelay( 600, 800 );
            RoundScreen.extraPlayer.setPhase( 2 );
            Layout.playSound( 20 );
            RoundScreen.extraPlayer.setLabel( Layout.getText( Layout.randomRange( 322, 326 ) ), 10000, ( Layout.screenWidth << 1 ) / 3 );
            RoundScreen.effects.setAll( Layout.screenWidth + Layout.imageWidth( 60 ), Layout.screenHeight + Layout.imageHeight( 60 ), Layout.screenWidth + Layout.imageWidth( 60 ) / 4, Layout.screenHeight );
            RoundScreen.effects.setDelay( 500, 1000 );
            break;
         }
         case 272:
         {
            // Names extraPlayer in text 70 and removes the label it got in 271.
            HG.settings.put( "player_name", RoundScreen.extraPlayer.label );
            RoundScreen.message = Layout.wrapText( Layout.formatText( Layout.getText( 70 ), HG.settings ), Layout.getFont( 5 ), Layout.screenWidth );
            RoundScreen.extraPlayer.setLabel( null, 0, 0 );
            break;
         }
         case 273:
         {
            HG.settings.put( "player_name", RoundScreen.spectator.label );
            RoundScreen.message = Layout.wrapText( Layout.formatText( Layout.getText( 68 ), HG.settings ), Layout.getFont( 5 ), Layout.screenWidth );
            // record2 0 means there is no record yet. Otherwise only a lower roundCounter
            // replaces it.
            if ( RoundScreen.spectator.isHuman() && ( RoundScreen.roundCounter < HG.record2 || HG.record2 == 0 ) )
            {
               HG.record2 = RoundScreen.roundCounter;
               HG.record2Text = RoundScreen.spectator.label;
               break;
            }
            break;
         }
      }
   }
   /**
    * Switches screen only once strictly more than idleTime ms have passed since the last input. Before
    * that the call does nothing.
    */
   public static void timedEvent( final int screen, final int idleTime )
   {
      if ( HG.elapsedTime - HG.lastInputTime > idleTime )
      {
         HG.changeScreen( screen );
      }
   }
   /**
    * No instances are made; every member is static.
    */
   private RoundScreen()
   {
   }
}
