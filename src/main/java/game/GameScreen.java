/*
 * Draws one play screen and handles its screen events and keys, sharing the static sprites and
 * messages arrays among them. Entering screen 3329 through onEvent turns the Integer entries of
 * HG.settings into Puck objects and wraps text 351; paint, flipSides and refreshSprites then work
 * on that array. paint draws tiled backgrounds, a middle strip and the pucks in three passes, then
 * an overlay, a blinking message and two frames. handleKey moves between screens 3330 and 3331,
 * and onEvent resets or disables Shake as those screens start.
 */
package game;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class GameScreen
{
   /**
    * Filled only by onEvent(3329). paint checks it for null, but flipSides and refreshSprites for
    * 3330 and 3331 read it directly, so 3329 must have been handled first.
    */
   private static Puck[] sprites;
   private static String[] messages;
   /**
    * Starts at 0, so the first 3330 event shows no ad and leaves cycle at 1; the ad first shows on
    * the eleventh such event.
    */
   private static int cycle = 0;

   public static void paint( Graphics g )
   {
      int n;
      // Both halves step rows by image 175's height, even though the right half draws image 176.
      for ( n = 0; n < Layout.screenHeight; n += Layout.imageHeight( 175 ) )
      {
         for ( int x = 0; x < Layout.screenWidth / 2; x += Layout.imageWidth( 175 ) )
         {
            Layout.drawImage( g, x, n, 175 );
         }
         for ( int x = Layout.screenWidth / 2; x < Layout.screenWidth; x += Layout.imageWidth( 176 ) )
         {
            Layout.drawImage( g, x, n, 176 );
         }
      }
      for ( n = 0; n < Layout.screenHeight; n += Layout.imageHeight( 177 ) )
      {
         Layout.drawImage( g, Layout.screenWidth / 2, n, 177 );
      }
      Layout.drawImage( g, Layout.screenWidth / 2, Layout.screenHeight / 2, 178 );
      if ( sprites != null )
      {
         // Three full passes keep every icon under every puck and every flash over all of them;
         // one loop drawing all three per puck would let a later puck's icon cover an earlier
         // puck.
         for ( n = 0; n < sprites.length; ++n )
         {
            sprites[n].drawIcon( g );
         }
         for ( n = 0; n < sprites.length; ++n )
         {
            sprites[n].drawPuck( g );
         }
         for ( n = 0; n < sprites.length; ++n )
         {
            sprites[n].drawFlash( g );
         }
      }
      if ( HG.getScreen() != 3331 && !Shake.active )
      {
         HG.paintOverlay( g );
      }
      // The message blinks only after more than 1000 of idle time: an even elapsedTime / 200 shows
      // it and an odd one hides it, so 1300 gives 6 and draws, while 1450 gives 7 and skips.
      if ( HG.getScreen() == 3331 && HG.elapsedTime - HG.lastInputTime > 1000 && HG.elapsedTime / 200 % 2 == 0 && messages != null )
      {
         // Starts high enough that the last line ends at the bottom: screenHeight 320, font height
         // 16 and 3 lines give 272, then 288 and 304.
         n = Layout.screenHeight - Layout.fontHeight( 1 ) * messages.length;
         for ( int m = 0; m < messages.length; ++m )
         {
            Layout.drawString( g, Layout.screenWidth / 2, n, messages[m], 1, 17, 1, Layout.getColor( 23 ), Layout.getColor( 24 ) );
            n += Layout.fontHeight( 1 );
         }
      }
      int leftX;
      int leftY;
      int rightX;
      int rightY;
      // When the screen is wider than tall, both image 8 frames sit at the right edge, one at y =
      // screenHeight and one at image 8's height; otherwise they go to the bottom-left and
      // bottom-right.
      if ( Layout.screenWidth > Layout.screenHeight )
      {
         leftX = Layout.screenWidth - Layout.imageWidth( 8 );
         leftY = Layout.screenHeight;
         rightX = Layout.screenWidth - Layout.imageWidth( 8 );
         rightY = Layout.imageHeight( 8 );
      }
      else
      {
         leftX = 0;
         leftY = Layout.screenHeight;
         rightX = Layout.screenWidth - Layout.imageWidth( 8 );
         rightY = Layout.screenHeight;
      }
      // Only the left frame changes with the screen, using frame 1 on 3331 and frame 0 elsewhere;
      // the right one always uses frame 4.
      if ( HG.getScreen() != 3331 )
      {
         Layout.drawFrame( g, leftX, leftY, 8, 0 );
      }
      else
      {
         Layout.drawFrame( g, leftX, leftY, 8, 1 );
      }
      Layout.drawFrame( g, rightX, rightY, 8, 4 );
   }

   public static void onEvent( final int screen )
   {
      switch ( screen )
      {
         case 3329:
         {
            Puck.resetField();
            HG.gameMode = 0;
            HG.shadowImage = 179;
            final Enumeration keys = HG.settings.keys();
            AdScreen.showAd();
            final Vector vector = new Vector();
            // Only Integer keys are read. Each value must be an Integer count, and a count of 0 or
            // less adds no Puck.
            while ( keys.hasMoreElements() )
            {
               final Object element;
               if ( ( element = keys.nextElement() ) instanceof Integer )
               {
                  int kind = ( (Integer) element ).intValue();
                  final int count = ( (Integer) HG.settings.get( element ) ).intValue();
                  for ( int i = 0; i < count; ++i )
                  {
                     vector.addElement( new Puck( kind ) );
                  }
               }
            }
            // The array gets one Puck per counted unit, so its length is the sum of all counts.
            sprites = new Puck[vector.size()];
            vector.copyInto( sprites );
            Puck.launchAll( sprites );
            // Removes every entry, not only the Integer keys read above, so a later 3329 needs new
            // counts.
            HG.settings.clear();
            messages = Layout.wrapText( Layout.getText( 351 ), Layout.getFont( 1 ), Layout.screenWidth / 2 );
            break;
         }
         case 3330:
         {
            // cycle runs 1..10. showAd fires when it reaches 10, which is every tenth 3330
            // event. The next line then turns 10 into 0 and then 1.
            if ( cycle == 10 )
            {
               AdScreen.showAd();
            }
            cycle = ( cycle %= 10 ) + 1;
            Shake.reset();
            break;
         }
         case 3331:
         {
            Shake.enabled = false;
            break;
         }
      }
   }

   /**
    * Swaps posX and posY of every puck, then resolves collisions once over the whole array; 3330
    * and 3331 also reset Shake.
    */
   public static void flipSides( final int screen )
   {
      if ( sprites.length > 0 )
      {
         for ( int i = 0; i < sprites.length; ++i )
         {
            final int posX = sprites[i].posX;
            sprites[i].posX = sprites[i].posY;
            sprites[i].posY = posX;
         }
         Puck.resolveCollisions( sprites );
      }
      switch ( screen )
      {
         case 3330:
         case 3331:
         {
            Shake.reset();
            break;
         }
      }
   }

   public static void refreshSprites( final int screen )
   {
      switch ( screen )
      {
         case 3329:
         {
            HG.startTransition( 1, 15618 );
            break;
         }
         case 3330:
         {
            Puck.resolveCollisions( sprites );
            // Collisions are resolved before the settle check, so it sees the corrected positions.
            HG.advanceWhenSettled( sprites, 3331 );
            break;
         }
         case 3331:
         {
            Puck.resolveCollisions( sprites );
            break;
         }
      }
   }

   /**
    * On 3331, action 7 returns to 3330 at once, while action 6 needs the same 1000 idle threshold
    * as the blinking message. On 3330, action 7 goes to 3331 and any other action is passed to
    * Shake.trigger, whose result is returned. Other screens return false.
    */
   public static boolean handleKey( final int action )
   {
      if ( HG.getScreen() == 3331 && ( action == 7 || ( action == 6 && HG.elapsedTime - HG.lastInputTime > 1000 ) ) )
      {
         HG.changeScreen( 3330 );
         return true;
      }
      if ( HG.getScreen() == 3330 )
      {
         if ( action == 7 )
         {
            HG.changeScreen( 3331 );
            return true;
         }
         return Shake.trigger( action );
      }
      return false;
   }
}
