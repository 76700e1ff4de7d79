import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// 
// SocialShare --- Social Network Sharing Class
// 
final public class SocialShare {

	// Share settings
	private static       String primaryUrlBase = null;
	private static       String secondaryUrlBase = null;
	private static 		 String shareUrl = null;
	private static 		 String shareTitle = null;
	private static       String language = null;
	private static       String imageUrl = null;
	
	private static       String labelGoogle = null;
	private static       String labelCancel = null;
	private static       String labelVk = null;
	private static       String labelFacebook = null;
	private static       String labelTwitter = null;
	private static       String labelMail = null;
	
	private static final String domainUrls[] = {"", 
											   "http://vkontakte.ru/share.php?url=", 
											   "http://m.facebook.com/sharer.php?u=", 
											   "https://mobile.twitter.com/home?status=", 
											   "http://connect.mail.ru/share?url=",
											   "http://www.google.com/buzz/post?url="
											  };
	
	private static final String domainUrlsTitles[] = {"", 
										             "&title=", 
										             "&t=", 
										             "&text=", 
										             "&title=",
										             "&message="
	 			  								    };
	
	private static final String domainUrlsImagesDefault[] = {"", 
										  	                 "&image=http%3A%2F%2Fwap.gamestudio.example%2Fres%2Fach%2F", 
										  	                 "", 
										  	                 "", 
										  	                 "", 
										  	                 ""
	 							  	                        };
	
	private static final String domainUrlsImages[] = {"", 
										  	          "&image=", 
										  	          "", 
										  	          "", 
										  	          "&imageurl=",
										  	          "&imageurl="
	 								  	             };
	
	private static final String domainUrlsDescriptions[] = {"", 
										  	                "&description=", 
										  	                "", 
										  	                "", 
										  	                "&description=", 
										  	                ""
	 							  	                       };
	
	private static boolean shareEnabled = false;
	private static boolean active = false;
	private static boolean imagesReady = false;
	private static Image   buttonImages[] = null;
	private static int     buttonIds[] = null;
	private static int     focusIndex = -1, selectedIndex = -1;
	
	private static MIDlet  midlet = null;
	private static Canvas  canvas = null;
	
	public static       boolean  hasExtraButton = false;
	private static final int     BUTTON_ID_GOOGLE   = 5;
	private static final int     BUTTON_ID_MAIL     = 4;
	private static final int     BUTTON_ID_FACEBOOK = 2;
	private static final int     BUTTON_ID_TWITTER  = 3;
	private static final int     BUTTON_ID_VK       = 1;
	private static final int     BUTTON_ID_MENU     = 0;
	private static final int     BUTTON_ID_CLOSE    = 255;
	
	private static final int     NO_URL_RESULT = 7;
	
	// 0 - button x : 1 - button y : 2 - button id : 3 - button width : 4 - button height : 5 - target x : 6 - target y 
	private static	         int  buttonLayout[][] = null;
	private static            int  animState = 0;
	private static            int  animType;
	private static            boolean  animBackward;
	private static            int  animStep;
	private static            int  animIndex = -1;
	private static            int  animIndexStep = 0;
	
	private static            int  canvasWidth = 0;
	private static            int  canvasHeight = 0;
	
	private static            boolean  closing = false;

	// Hex Digits
	private static char hexDigits[] = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
	
	// Control buttons & pointer vars
	private static int pointerX, pointerY;
	private static int pointerState = -1;
	
	private static int touchX, touchY;
	private static int touchMode = -1;
	private static int prevTouchMode;
	
	private static int lastKeyCode;
	private static boolean upPressed;
	private static boolean downPressed;
	private static boolean firePressed;
	
	// ****************
	//  PUBLIC FUNCTIONS
	// ****************

	// Load Images
	public static final void showShareMenu (String buttonFlags, String imageBase, boolean extraButton) {
		// Check Share Enabled
		if ( !shareEnabled ) {
			return;
		}
		
		// Get string length
		int len = buttonFlags.length();
		
		// Accept button indexes
		int   buttonIndexes[] = { BUTTON_ID_VK, BUTTON_ID_FACEBOOK, BUTTON_ID_TWITTER, BUTTON_ID_MAIL, BUTTON_ID_GOOGLE };
		
		// Button calculator index
		int   buttonIndex = 0;
		
		// Output buttons
		int   outputButtons[] = null;
		
		// Temp list
		Vector   tempButtons = new Vector();

		// Iterate thru button mask
		for ( int i = 0; i < len; i++ ) {
			// Each position in the flag string selects the button at the same position in
			// buttonIndexes, so '1' at index 0 means VK and at index 4 means Google. A string
			// longer than five characters with a '1' past index 4 throws
			// ArrayIndexOutOfBoundsException.
			if ( buttonFlags.charAt( i ) == '1' ) {
				tempButtons.addElement( new Integer( buttonIndexes[ i ] ) );
			}
		}
		
		// Add menu button when an image url is set
		if ( !imageUrl.equals( "" ) ) {
			tempButtons.addElement( new Integer( BUTTON_ID_MENU ) );
		}
		
		// Build Button Array
		outputButtons = new int[ tempButtons.size() ];
		
		// Compose outputButtons
		for ( int i = 0; i < outputButtons.length; i++ ) {
			// Compose
			outputButtons[ buttonIndex++ ] = ( ( Integer ) tempButtons.elementAt( i ) ).intValue();
		}
		
		loadButtons( outputButtons, imageBase, extraButton );
	}

	
	// Load Buttons
	private static void loadButtons ( int inputButtons[], String imagePrefix, boolean useCloseAsExtra ) {
	    // Buttons are loaded
		imagesReady = true;
		
		// Check null
		if ( inputButtons == null ) {
			return;
		}
		
		// Load as extra button
		if ( useCloseAsExtra ) {
			// Output buttons indexes
			buttonIds = new int[ inputButtons.length + 1 ];
			System.arraycopy( inputButtons, 0, buttonIds, 0, inputButtons.length );
			
			// Set close button
			buttonIds[ buttonIds.length - 1 ] = BUTTON_ID_CLOSE;
		}
		// Close button is not loaded
		else {
			// Without the extra button the caller's array is kept as is, not copied, so later
			// changes to it show up in buttonIds.
			buttonIds = inputButtons;
		}
		
		// Create Image Array
		buttonImages = new Image[ buttonIds.length << 1 ];
		
		// Create button layout
		buttonLayout = new int[ buttonIds.length ][];
		
		// Iterate thru button images
		for ( int i = 0; i < buttonIds.length; i++ ) {
			// Load Normal Icon
			buttonImages[ i ] = loadImage( imagePrefix + "/sn_" + buttonIds[ i ] );
			
			// Load Highlight Icon
			buttonImages[ i + buttonIds.length ] = loadImage( imagePrefix + "/sn_" + buttonIds[ i ] + "_h" );
			
			// Stop on error
			if ( buttonImages[ i ] == null ) {
				// Not enabled/Not loaded
				shareEnabled = false;
				// A missing normal icon disables sharing altogether. The layout rows from this
				// index on stay null, and start() returns early because imagesReady is false.
				imagesReady = false;
				
				// Exit immediately
				break;
			}
			// Add to button layout
			else {
				// Row fields: x, y, button id, width, height, target x, target y. The width and
				// height are read from the normal icon.
				buttonLayout[ i ] = new int[]{ 0, 0, buttonIds[ i ], buttonImages[ indexOf( buttonIds[ i ], buttonIds ) ].getWidth(), buttonImages[ indexOf( buttonIds[ i ], buttonIds ) ].getHeight(), 0, 0 };
			}
		}
		
		// Define if close button is in scope
		hasExtraButton = useCloseAsExtra && ( buttonImages[ buttonIds.length - 1 ] != null );
	}

	
	// Configuration
	public static final void configure ( String lang, 
										 String imgUrl, 
										 String labelVkInput,
										 String labelFacebookInput,
										 String labelTwitterInput,
										 String labelMailInput,
										 String labelGoogleInput,
										 String labelCancelInput
									   ) {
		// Application Language
		language     = lang;
		
		// Images are not loaded
		imagesReady  = false;
		
		// Image url
		imageUrl     = imgUrl;
		
		// Buttons
		labelGoogle  = labelGoogleInput;
		labelCancel  = labelCancelInput;
		
		// Buttons
		labelVk       = labelVkInput;
		labelFacebook = labelFacebookInput;
		labelTwitter  = labelTwitterInput;
		labelMail     = labelMailInput;
	}

	public static final void start ( MIDlet midletInput, String shareTitleInput ) {
		// Share title is kept unencoded; the encoding result is not used
		urlEncode( shareTitleInput );
		shareTitle = shareTitleInput;
		
		// Check data
		if ( !imagesReady || buttonImages == null || buttonLayout == null || buttonIds == null ) {
			return;
		}
		
		// Set closing is false
		closing = false;
		
		// Remember application front display
		midlet = midletInput;
		
		// Draw these buttons
		if ( midlet != null ) {
			// Hold screen resolution
			canvas = ( Canvas )Display.getDisplay( midlet ).getCurrent();
			canvasWidth = canvas.getWidth();
			canvasHeight = canvas.getHeight();
			
			// Buttons positions
			int   totalWidth = 0;
			int   totalHeight = 0;
			
			int   maxWidth = 0;
			int   maxHeight = 0;
			
			// Iterate thru buttons
			for ( int i = 0; i < buttonLayout.length; i++ ) {
				// Append width
				totalWidth  += buttonLayout[ i ][ 3 ];
				
				// Append height
				totalHeight += buttonLayout[ i ][ 4 ];
				
				// Check contents wider
				if ( buttonLayout[ i ][ 3 ] > maxWidth ) {
					maxWidth = buttonLayout[ i ][ 3 ];
				}
				
				// Check contents taller
				if ( buttonLayout[ i ][ 4 ] > maxHeight ) {
					maxHeight = buttonLayout[ i ][ 4 ];
				}
			}
			
			// Landscape
			if ( canvasWidth >= canvasHeight ) {
				// Middle buttons interval
				int   buttonInterval = ( maxWidth >> 2 );
				
				// Whole width available
				int   totalWidthAvailable = ( canvasWidth - ( totalWidth + ( buttonInterval * ( buttonIds.length - 1 ) ) ) ) >> 1;
				
				// Calculate button sizes
				if ( totalWidthAvailable < 0 ) {
					// With a single button the divisor is zero and this throws
					// ArithmeticException. For a moment only the overflow case reaches it.
					buttonInterval = ( canvasWidth - totalWidth ) / ( buttonIds.length - 1 );
				}
				
				// Center Y
				int   centerY = ( canvasHeight >> 1 );
				
				// Iterate thru buttons
				int buttonRenderX = ( canvasWidth - ( totalWidth + ( buttonInterval * ( buttonIds.length - 1 ) ) ) ) >> 1;
				for ( int i = 0; i < buttonLayout.length; i++ ) {
					buttonLayout[ i ][ 0 ] = buttonRenderX + ( buttonLayout[ i ][ 3 ] >> 1 );
					buttonLayout[ i ][ 1 ] = centerY;
					
					buttonRenderX += buttonLayout[ i ][ 3 ] + buttonInterval;
				}
			}
			// Portrait
			else {
				// Middle buttons interval
				int   buttonInterval = ( maxHeight >> 2 );
				
				// Whole height available
				int   totalHeightAvailable = ( canvasHeight - ( totalHeight + ( buttonInterval * ( buttonIds.length - 1 ) ) ) ) >> 1;
				
				// Calculate button sizes
				if ( totalHeightAvailable < 0 ) {
					buttonInterval = ( canvasHeight - totalHeight ) / ( buttonIds.length - 1 );
				}
				
				// Start Y and center X
				int   buttonRenderY = ( canvasHeight - ( totalHeight + ( buttonInterval * ( buttonIds.length - 1 ) ) ) ) >> 1;
				int   centerX       = ( canvasWidth >> 1 );
				
				// Iterate thru buttons
				for ( int i = 0; i < buttonLayout.length; i++ ) {
					buttonLayout[ i ][ 0 ] = centerX;
					buttonLayout[ i ][ 1 ] = buttonRenderY + ( buttonLayout[ i ][ 4 ] >> 1 );
					
					buttonRenderY += buttonLayout[ i ][ 4 ] + buttonInterval;
				}
			}
			
			// Buttons positions
			totalWidth = 0;
			maxHeight = 0;
			
			// Iterate thru buttons
			for ( int i = 0; i < buttonLayout.length; i++ ) {
				// Compute width
				totalWidth += buttonLayout[ i ][ 3 ];
				
				// Compute max height
				if ( buttonLayout[ i ][ 4 ] > maxHeight ) {
					maxHeight = buttonLayout[ i ][ 4 ];
				}
			}
			
			// Final layout: one row at the bottom of the screen
			int   buttonInterval = ( canvasWidth - totalWidth ) / ( buttonIds.length + 1 );
			int   buttonRenderY  = canvasHeight - maxHeight - ( maxHeight >> 2 );
			
			// Iterate thru buttons
			int buttonRenderX = ( ( canvasWidth - ( totalWidth + ( buttonInterval * ( buttonIds.length + 1 ) ) ) ) >> 1 );
			for ( int i = 0; i < buttonLayout.length; i++ ) {
				// Compute render position
				buttonLayout[ i ][ 0 ] = buttonRenderX + buttonInterval + ( buttonLayout[ i ][ 3 ] >> 1 );
				buttonLayout[ i ][ 1 ] = buttonRenderY;
				
				// Increment coordinates
				buttonRenderX += buttonLayout[ i ][ 3 ] + buttonInterval;
			}
			
			// Enable animation
			startAnimation( 0, true );
			
			// Focus on the first button if a close button loaded
			focusIndex = hasExtraButton ? 0 : -1;
			selectedIndex = -1;
			
			// Now we're active
			active = true;
		}
		else {
			return;
		}
	}

	
	public static final void stop ( boolean unloadResources ) {
		// Remove resources from memory
		if ( !imagesReady || unloadResources ) {
			buttonIds     = null;
			buttonImages  = null;
			buttonLayout  = null;
		}
		
		// Forget midlet
		midlet = null;
		
		// Forget canvas
		canvas = null;
		
		// Garbage Collect
		CommonUtils.collectGarbageAndSleep( 0 );
		
		// Now we're not active
		active = false;
		
		// Reset closing flag
		closing = false;
		
		// The game is told only on a normal close. A close with unloadResources stays silent.
		if ( !unloadResources ) {
			ConfigFlags.onShareClosed();
		}
	}

	
	public static final void setUrlBases ( boolean enabled, String primaryBase, String secondaryBase ) {
		// Enable share support
		shareEnabled = enabled;
		
		// Primary shareing url base
		primaryUrlBase = primaryBase;
		
		// Alternative sharing url base
		secondaryUrlBase = secondaryBase;
	}

	
	public static final void buildShareUrl ( int targetId ) {
		// Compose share url
		shareUrl = primaryUrlBase + targetId + langParam();
	}

	
	public static final void buildAltShareUrl ( int targetId ) {
		// Compose share url
		shareUrl = secondaryUrlBase + targetId + langParam();
	}


	// Update function
	public static final int update () {
		// Not active
		if ( !isActive() ) {
			// 2 means the menu is not active. -1 means active with nothing to report, 1 means
			// closed, and 7 is NO_URL_RESULT.
			return 2;
		}
		
		// Previous touch mode value
		int   oldTouchMode = touchMode;
		
		// Remember current touch coordinates
		touchX = pointerX;
		touchY = pointerY;
		
		// Remember pointer state
		if ( pointerState != -1 && pointerState != -2 ) {
			// Remember previous mode
			prevTouchMode = touchMode;
			
			// Copy pending pointer event
			switch ( pointerState ) {
				case 0:
					touchMode = 0;
					break;
				
				case 1:
					touchMode = 1;
					break;
				
				case 2:
					touchMode = 2;
					break;
			}
			
			// Event type 0 has been consumed
			if ( pointerState == 0 ) {
				pointerState = -1;
			}
			
			// Event type 1 has been consumed, keep tracking
			if ( pointerState == 1 ) {
				// The press stays tracked as -2, so handlePointer can keep filtering small moves
				// against the press point.
				pointerState = -2;
			}
		}
		// No new pointer event
		else if ( touchMode == 0 ) {
			prevTouchMode = touchMode;
		}
		
		// Close the share menu in some game states
		if ( !hasExtraButton && ( ConfigFlags.gameMode == 5 && ( ConfigFlags.gameState == 16 || ConfigFlags.gameState == 32 ) || !ConfigFlags.inMenu && ( ConfigFlags.gameState == 16 || ConfigFlags.gameState == 32 || ConfigFlags.gameState == 64 ) ) ) {
			stop( false );
		}
		
		// No animation is played
		if ( animState == 0 ) {
			// Pointer event type 1
			if ( touchMode == 1 ) {
				focusIndex = selectedIndex = findButtonAt( touchX, touchY );
			}
			// Pointer event type 2
			else if ( touchMode == 2 ) {
				// Find a button
				if ( ( focusIndex = findButtonAt( touchX, touchY ) ) != selectedIndex ) {
					// Deselect
					selectedIndex = -1;
				}
			}
			// Pointer event type 0
			else if ( touchMode == 0 && prevTouchMode != 0 ) {
				// Select button
				if ( selectedIndex != -1 && findButtonAt( touchX, touchY ) == selectedIndex ) {
					focusIndex = -1;
					
					// Share button clicked
					if ( buttonLayout[ selectedIndex ][ 2 ] != BUTTON_ID_CLOSE ) {
						return performAction();
					}
					// Close action
					else {
						startAnimation( animType, false );
					}
				}
				// Do not select anything
				else {
					// Remove selection on drop
					focusIndex = -1;
					selectedIndex = -1;
				}
			}
			// Select button on fire
			else if ( firePressed && focusIndex != -1 ) {
				selectedIndex = focusIndex;
			}
			// Activate selected button on fire release
			else if ( !firePressed && focusIndex == selectedIndex && focusIndex != -1 ) {
				// Share button clicked
				if ( buttonLayout[ selectedIndex ][ 2 ] != BUTTON_ID_CLOSE ) {
					return performAction();
				}
				// Close action
				else {
					startAnimation( animType, false );
				}
			}
			else if ( upPressed ) {
				// Focus previous
				if ( --focusIndex < 0 ) {
					focusIndex = ( buttonLayout.length - 1 );
				}
			}
			else if ( downPressed ) {
				// Focus next
				if ( ++focusIndex > ( buttonLayout.length - 1 ) ) {
					focusIndex = 0;
				}
			}
		}
		
		// Set keystate is up
		firePressed = false;
		downPressed = false;
		upPressed   = false;
		
		// Buttons animation is played
		if ( animState == 1 ) {
			// Check current animType
			switch ( animType ) {
				// Vertical slide
				case 0:
					// Move buttons from first to current
					if ( animIndexStep > 0 ) {
						// Only buttons 0..animIndex move, so the row starts moving one more button
						// per frame.
						for ( int i = 0; i < animIndex + 1; i++ ) {
							buttonLayout[ i ][ 1 ] += animStep;
		
							// Check and set end animation
							if ( animBackward ) {
								if ( ( animStep > 0 && buttonLayout[ i ][ 1 ] > buttonLayout[ i ][ 6 ] ) || ( animStep < 0 && buttonLayout[ i ][ 1 ] < buttonLayout[ i ][ 6 ] ) ) {
									buttonLayout[ i ][ 1 ] = buttonLayout[ i ][ 6 ];
									
									// And last button is at the end of animation
									if ( i == ( buttonLayout.length - 1 ) ) {
										animState = 0;
									}
								}
							}
							// Hide buttons one by one
							else {
								// When hiding, only the button at animIndex ends the animation.
								// Positions are not clamped here.
								if ( ( ( animStep < 0 && buttonLayout[ i ][ 1 ] < buttonLayout[ i ][ 6 ] ) || ( animStep > 0 && buttonLayout[ i ][ 1 ] > buttonLayout[ i ][ 6 ] ) ) && i == animIndex ) {
									animState = 0;
									canvas.repaint();
									return performAction();
								}
							}
						}
					}
					// Move buttons from last to current
					else {
						// This loop runs for the show animation (animIndexStep -1). Buttons from
						// the last down to animIndex rise, and the wave ends when button 0 reaches
						// its target.
						for ( int i = buttonLayout.length - 1; i >= animIndex; i-- ) {
							buttonLayout[ i ][ 1 ] += animStep;
		
							// Check and set end animation
							if ( animBackward ) {
								if ( ( animStep > 0 && buttonLayout[ i ][ 1 ] > buttonLayout[ i ][ 6 ] ) || ( animStep < 0 && buttonLayout[ i ][ 1 ] < buttonLayout[ i ][ 6 ] ) ) {
									buttonLayout[ i ][ 1 ] = buttonLayout[ i ][ 6 ];
									
									// And last button is at the end of animation
									if ( i == 0 ) {
										animState = 0;
									}
								}
							}
							// Hide buttons one by one
							else {
								if ( ( ( animStep < 0 && buttonLayout[ i ][ 1 ] < buttonLayout[ i ][ 6 ] ) || ( animStep > 0 && buttonLayout[ i ][ 1 ] > buttonLayout[ i ][ 6 ] ) ) ) {
									buttonLayout[ i ][ 1 ] = buttonLayout[ i ][ 6 ];
									
									// And last button is at the end of animation
									if ( i == 0 ) {
										animState = 0;
										canvas.repaint();
										return performAction();
									}
								}
							}
						}
					}
					
					// Stepup everything
					animIndex += animIndexStep;
					
					// Move animation overflows
					if ( animIndex >= buttonLayout.length ) {
						// Set to max on overflow
						animIndex = buttonLayout.length - 1;
					}
					// Negative values unalowed
					else if ( animIndex < 0 ) {
						// Set to min on underflow
						animIndex = 0;
					}
					
					break;
			}
		}
		
		// Do not handle anything
		return -1;
	}

	
	private static final int performAction () {
		// Do action depending on button type
		// Close buttton
		if ( selectedIndex != -1 && buttonLayout[ selectedIndex ][ 2 ] == BUTTON_ID_CLOSE ) {
			// Disable share menu
			stop( false );
			return 1;
		}
		
		// Menu button
		if ( indexOf( BUTTON_ID_MENU, buttonIds ) == selectedIndex ) {
			// Report action
			GameStatsStore.increment( BUTTON_ID_MENU );
			
			// Deselect
			selectedIndex = -1;
			
			// Show selection menu
			SmsNumberDialog   smsNumberDialog = new SmsNumberDialog();
			// The label order here is VK, Twitter, Mail, Facebook, Cancel, Google, which differs
			// from the button id order.
			String retValue = smsNumberDialog.show( midlet, new String[]{ labelVk, 
																	  	  labelTwitter, 
																	  	  labelMail, 
																	  	  labelFacebook, 
																	  	  labelCancel,
																	  	  labelGoogle
																	} 
												  );
			
			// Output status
			if ( retValue != null ) {
				smsNumberDialog.showStatus( false );
			}
		}
		// Share button
		else if ( indexOf( BUTTON_ID_MENU, buttonIds ) != selectedIndex ) {
			// Report action
			GameStatsStore.increment( buttonLayout[ selectedIndex ][ 2 ] );
			
			// Create url
			String   shareButtonUrl = null;
			
			// Check selected button
			switch ( buttonLayout[ selectedIndex ][ 2 ] ) {
				// Vkontakte
				case BUTTON_ID_VK:
					shareButtonUrl = domainUrls[ BUTTON_ID_VK ] + urlEncode( shareUrl );
					break;
				
				// Facebook
				case BUTTON_ID_FACEBOOK:
					shareButtonUrl = domainUrls[ BUTTON_ID_FACEBOOK ] + urlEncode( shareUrl );
					break;
				
				// Twitter
				case BUTTON_ID_TWITTER:
					shareButtonUrl = buildTwitterUrl();
					break;
				
				// Mail
				case BUTTON_ID_MAIL:
					shareButtonUrl = domainUrls[ BUTTON_ID_MAIL ] + urlEncode( shareUrl );
					break;
					
				// Google
				case BUTTON_ID_GOOGLE:
					shareButtonUrl = domainUrls[ BUTTON_ID_GOOGLE ] + urlEncode( shareUrl );
					break;
				
				// No action taken
				case BUTTON_ID_MENU:
				default:
					shareButtonUrl = null;
					break;
			}
			
			// Deselect
			selectedIndex = -1;
			
			// No action taken
			if ( shareButtonUrl == null ) {
				// No share url for this button
				if ( indexOf( NO_URL_RESULT, buttonIds ) == selectedIndex ) {
					return NO_URL_RESULT;
				}
				
				// All other states
				return -1;
			}
			
			// Browse url
			if ( ! openUrl( shareButtonUrl ) ) {
				return -1;
			}
			
			// Exit the application
			midlet.notifyDestroyed();
		}
			
		return -1;
	}

	
	// Paint buttons
	public static final void paint ( Graphics g ) {
		// Not active
		if ( !isActive() ) {
			return;
		}
		
		// Iterate thru index
		for ( int i = 0; i < buttonLayout.length; i++ ) {
			// Current button
			int   buttonIndex = indexOf( buttonLayout[ i ][ 2 ], buttonIds );
			
			// If button loaded
			if ( buttonIndex != -1 ) {
				// For active button
				if ( focusIndex == i && buttonImages[ buttonIndex + buttonIds.length ] != null ) {
					// Draw icon
					g.drawImage( buttonImages[ buttonIndex + buttonIds.length ], buttonLayout[ i ][ 0 ], buttonLayout[ i ][ 1 ], Graphics.HCENTER | Graphics.TOP );
				}
				// For normal buttons
				else {
					// Draw icon
					g.drawImage( buttonImages[ buttonIndex ], buttonLayout[ i ][ 0 ], buttonLayout[ i ][ 1 ], Graphics.HCENTER | Graphics.TOP );
				}
			}
		}
	}
	
	// Find button for specified position
	private static final int findButtonAt ( int x, int y ) {
		// By default there is no button pressed
		int   activeButtonIndex = -1;
		
		// Iterate thru buttons
		for ( int i = 0; i < buttonLayout.length; i++ ) {
			// The bounds are strict, so a touch exactly on an edge misses. X is measured from the
			// centre and Y from the top, matching HCENTER | TOP in paint.
			boolean betweenX = x < ( buttonLayout[ i ][ 0 ] + ( buttonLayout[ i ][ 3 ] >> 1 ) ) && ( buttonLayout[ i ][ 0 ] - ( buttonLayout[ i ][ 3 ] >> 1 ) ) < x;
			boolean betweenY = y < ( buttonLayout[ i ][ 1 ] + ( buttonLayout[ i ][ 4 ] ) ) && buttonLayout[ i ][ 1 ] < y;
			
			// Compare x-es and y-es
			if ( betweenX && betweenY ) {
				activeButtonIndex = i;
				break;
			}
		}
		
		// No button found
		return activeButtonIndex;
	}
	
	// Obtain button height for intialized size
	public static final int getButtonHeight ( int sizeMode ) {
		// Returns 0 when no buttons are loaded. Otherwise it gives the height of the first button
		// only, whatever sizeMode is.
		if ( buttonLayout == null || ( 0 ) >= buttonLayout.length || buttonLayout[ 0 ] == null ) {
			return 0;
		}
		
		return buttonLayout[ 0 ][ 4 ];
	}
	
	// Build Twitter Url
	private static final String buildTwitterUrl () {
		// Hash tags appended while they fit
		String hashTags[] = { " #playgames", " #gaming" };
		
		// Strip shareUrl from part after question mark
		String maxLengthShareUrl;
		
		// No query part
		if ( shareUrl.indexOf( "?" ) == -1 ) {
			maxLengthShareUrl = shareUrl;
		}
		else {
			// The query part is dropped to keep the tweet short. Only the part before the first
			// '?' is shared.
			maxLengthShareUrl = shareUrl.substring( 0, shareUrl.indexOf( "?" ) );
		}
		
		// Add text
		String tweetUrl = shareTitle + " " + maxLengthShareUrl;
		
		// Hash tags are added in order while the plain text stays at most 136 characters. Stopping
		// at the first one that does not fit also skips the later ones.
		for ( int i = 0; i < hashTags.length && ( tweetUrl + hashTags[ i ] ).length() <= 136; i++ ) {
			tweetUrl += hashTags[ i ];
		}
		
		// Compose final twitter URL
		return domainUrls[ BUTTON_ID_TWITTER ] + urlEncode( tweetUrl );
	}

	
	// Assemble language param
	private static final String langParam () {
		return ( language == null ? "" : ( "&lang=" + language ) );
	}

	

	// ***************
	// SupportFunctions
	// ***************
	
	// Get current share state
	public static final boolean isActive () {
		if ( !shareEnabled ) {
			return false;
		}
		
		return active;
	}

	public static final boolean isEnabled () {
		return shareEnabled;
	}
	
	// Button animation
	private static final void startAnimation ( int animTypeInput, boolean animBackwardInput ) {
		// Animation Type and animation speed
		animType = animTypeInput;
		animBackward = animBackwardInput;
		// Speed is a twentieth of the canvas width per frame, so a 240 px wide screen moves 12 px
		// per frame. The step is negative (up) when showing and positive when hiding.
		animStep = -canvasWidth / 20;
		
		// Change sign
		if ( !animBackward ) {
			animStep = -animStep;
		}
		
		// Calc animation vectors
		switch ( animType ) {
			// Vertical slide
			case 0:
				// Iterate thru buttons
				for ( int i = 0; i < buttonLayout.length; i++ ) {
					if ( animBackward ) {
						buttonLayout[ i ][ 5 ] = buttonLayout[ i ][ 0 ];
						buttonLayout[ i ][ 6 ] = buttonLayout[ i ][ 1 ];
					}
					else {
						buttonLayout[ i ][ 5 ] = buttonLayout[ i ][ 0 ];
						// When hiding, the target is one button height below the bottom edge, so
						// the button is fully off screen.
						buttonLayout[ i ][ 6 ] = canvasHeight + buttonLayout[ i ][ 4 ];
					}
					
					// Animation backward means show everything
					// Animation forward means hide everything
					if ( animBackward ) {
						buttonLayout[ i ][ 1 ] = canvasHeight + buttonLayout[ i ][ 4 ];
					}
					
					if ( animBackward ) {
						animIndex = buttonLayout.length - 1;
					}
					else {
						animIndex = 0;
					}
					
					// Set animation increment
					animIndexStep = animIndex == 0 ? -1 : 1;
				}

				break;
		}
		
		// Set animation type
		animState = 1;
	}
	
	// Index of value int array
	private static final int indexOf ( int value, int inArray[] ) {
		// Find index in inArray
		for ( int i = 0; i < inArray.length; i++ ) {
			if ( value == inArray[ i ] ) {
				return i;
			}
		}
	
		return -1;
	}
	
	// Image loader
	private static Image loadImage ( String urlName ) {
		Image   img = null;
		
		// Try to load from PNG
		try {
			img = Sprite.loadImageData( urlName + ".png", null );
		}
		// Try to load from JPEG
		catch ( Exception e ) {
			try {
				img = Image.createImage( urlName + ".jpg" );
			}
			catch ( Exception ie ) {
				
			}
		}
	
		// Loading
		return img;
	}

	
	// Open external channel
	private static boolean openUrl ( String url ) {
		boolean    isOpened = false;
		
		try {
			// Open URL
			isOpened = midlet.platformRequest( url );
		}
		catch ( Exception e ) {
			
		}
		
		return isOpened;
	}

	
	// URL-encode the UTF-8 bytes of a string
	private static String urlEncode( String str ) {
		StringBuffer sb = new StringBuffer();
		byte data[] = toUtf8( str );
		
		for ( int i = 0, v = 0; i < data.length; ) {
			// Bytes are signed, so a value of 0x80 or above reads as negative. It then passes the
			// v < 0x80 test and is written as a single escape.
			v = data[ i++ ];
			
			if ( ( ( v >= 'a' ) && ( v <= 'z' ) ) || 
				 ( ( v >= 'A' ) && ( v <= 'Z' ) ) || 
				 ( ( v >= '0' ) && ( v <= '9' ) ) || 
				 ( v == '.' ) || 
				 ( v == '-' ) || 
				 ( v == '*' ) || 
				 ( v == '_' ) || 
				 ( v == '!' )
			   ) {
				// Letters, digits and . - * _ ! pass unchanged, and a space becomes '+', as in
				// form encoding.
				sb.append( ( char ) v );
			}
			else {
				if ( v == ' ' ) {
					sb.append( '+' );
				}
				else {
					if ( v < 0x80 ) {
						appendHexByte( v, sb );
					}
					else {
						if ( v < 0xE0 ) {
							appendHexByte( v, sb );
							// These multi-byte branches are reached only for v from 0x80 up, which
							// signed bytes never give. The byte count is then read from the lead
							// byte.
							appendHexByte( data[ i++ ], sb );
						}
						else if ( v < 0xF0 ) {
							appendHexByte( v, sb );
							appendHexByte( data[ i++ ], sb );
							appendHexByte( data[ i++ ], sb );
						}
					}
				}
			}
		}
		
		return sb.toString();
	}
	
	// Append hex for byte
	private static void appendHexByte ( int aByte, StringBuffer to ) {
		to.append( '%' );
		// The mask keeps the low 8 bits, so a negative byte such as -61 (0xC3) is written as
		// "%C3".
		to.append( hexDigits[ ( aByte & 0xF0 ) >> 4 ] );
		to.append( hexDigits[ ( aByte & 0x0F ) ] );
	}

	
	// Convert string to UTF-8 bytes
	private static byte[] toUtf8 ( String s ) {
		int length = s.length();
		int count = length;
		int readPos = 0;
		
		for ( int i = 0; i < count; ++i ) {
			final char c = s.charAt( i );
			
			// Char 0 is not written as one byte. It falls to the two-byte form 0xC0 0x80, so no
			// zero byte ends up in the output.
			if ( c > 0 &&
				 c <= 127
			   ) {
				++readPos;
			}
			else if ( c > 2047 ) {
				// Surrogate pairs are counted as two 3-byte chars, so no 4-byte sequences are ever
				// made.
				readPos += 3;
			}
			else {
				readPos += 2;
			}
		}

		byte[] result = new byte[ readPos ];
		readPos = 0;

		for ( int i = 0; i < length; i++ ) {
			final char c = s.charAt( i );
			
			if ( c > 0 &&
				 c <= 127
			   ) {
				result[ readPos++ ] = ( byte ) c;
			}
			else if ( c == 0 ||
					  ( c >= 0x80 &&
						c <= 0x7FF
					  )
					) {
				result[ readPos++ ] = ( byte ) ( 0xC0 | ( ( c >> 6 ) & 0x1F ) );
				result[ readPos++ ] = ( byte ) ( 0x80 | ( ( c ) & 0x3F ) );
			}
			else {
				result[ readPos++ ] = ( byte ) ( 0xE0 | ( ( c >> 12 ) & 0x0F ) );
				result[ readPos++ ] = ( byte ) ( 0x80 | ( ( c >> 6 ) & 0x3F ) );
				result[ readPos++ ] = ( byte ) ( 0x80 | ( ( c ) & 0x3F ) );
			}
		}

		return result;
	}

	// Queue a pointer event for the next update
	public static final void handlePointer ( int x, int y, int type ) {
		switch ( pointerState ) {
			// Type 1 event already consumed, still tracking
			case -2:
				// Ignore small movements
				if ( type == 2 ) {
					int   movementX = x - pointerX;
					int   movementY = y - pointerY;
					
					// Moves under 10 px on both axes are ignored after a press, so a shaky tap is
					// not turned into a drag that deselects.
					if ( Math.abs( movementX ) < 10 && Math.abs( movementY ) < 10 ) {
						return;
					}
				}
				
				pointerX = x;
				pointerY = y;
				pointerState = type;
				return;
			
			// No pending event
			case -1:
				pointerX = x;
				pointerY = y;
				pointerState = type;
				return;
			
			// Pending type 0 event
			case 0:
				// A pending release is replaced by the newest event below and never dropped
				// silently.
				break;
			
			// Pending type 1 event
			case 1:
				// Ignore small movements
				if ( type == 2 ) {
					int   movementX = x - pointerX;
					int   movementY = y - pointerY;
					
					if ( Math.abs( movementX ) < 10 && Math.abs( movementY ) < 10 ) {
						return;
					}
				}
				break;
			
			// Pending type 2 event
			case 2:
				pointerX = x;
				pointerY = y;
				
				if ( type != 1 ) {
					pointerState = type;
					return;
				}
				
				// Type 1 does not replace a pending type 2 event
				pointerState = 2;
				return;
			
			default:
				return;
		}
		
		// Set to latest point
		pointerX = x;
		pointerY = y;
		
		if ( type != 2 ) {
			pointerState = type;
			return;
		}
		
		// Type 2 after a pending type 0 or 1 event is queued as type 1
		pointerState = 1;
	}
	
	// Handle key events
	public static final boolean handleKey ( int keyCode, boolean pressed, Canvas screen ) {
		// Not active
		if ( !isActive() ) {
			return false;
		}
		
		// Process actions
		boolean   keyConsumed = false;
		
		// Canvas does have game actions
		int       gameAction  = -1;
		
		// Hold keycode
		lastKeyCode = keyCode;
		
		// Fill gameAction value
		gameAction = screen.getGameAction( keyCode );
		
		if ( gameAction == Canvas.LEFT || lastKeyCode == Canvas.KEY_NUM4 ) {
			// Left/right (or 4/6) move focus along the row. They are named up/down after the focus
			// order, not the screen direction.
			upPressed = pressed;
			
			// Consume event
			keyConsumed = true;
		}
		else if ( gameAction == Canvas.RIGHT || lastKeyCode == Canvas.KEY_NUM6 ) {
			downPressed = pressed;
			
			// Consume event
			keyConsumed = true;
		}
		else if ( gameAction == Canvas.UP || lastKeyCode == Canvas.KEY_NUM2 ) {
			// Up and down are consumed without any effect, so they do not reach the game while the
			// menu is open.
			keyConsumed = true;
		}
		else if ( gameAction == Canvas.DOWN || lastKeyCode == Canvas.KEY_NUM8 ) {
			keyConsumed = true;
		}
		else if ( gameAction == Canvas.FIRE || lastKeyCode == Canvas.KEY_NUM5 ) {
			firePressed = pressed;
			
			// Consume event
			keyConsumed = true;
		}
		
		return keyConsumed;
	}
	
}
