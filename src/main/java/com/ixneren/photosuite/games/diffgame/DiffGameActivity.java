/*
 * Runs one spot-the-difference level and chains into the next. onCreate picks a level from saved
 * state, from a level id in the launch extras, or from the repository's next level. loadGameImages
 * then downloads both pictures, shows them in two linked DiffImageViews and starts the countdown.
 * Each tap is mapped into bitmap pixels and matched against the unfound difference points: a find
 * adds the remaining seconds to the score, a miss takes 3 away. Finding every point, or running
 * out of time, calls showResult, which ranks the round and preloads the next level's first image.
 * The phase field decides which of the three panels is visible and whether pausing or resuming the
 * activity stops or restarts the timer.
 */
package com.ixneren.photosuite.games.diffgame;

import gameplay.ColorPalette;

import resources.AnimationIds;
import resources.LayoutIds;
import resources.ViewIds;
import resources.SoundIds;
import resources.StringIds;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GestureDetectorCompat;

import com.ixneren.common.android.LifecycleHooks;
import com.ixneren.common.android.AdPlacement;
import com.ixneren.common.android.AnalyticsHolder;
import com.ixneren.common.android.DensityUtils;
import com.ixneren.common.android.AppStoragePaths;
import com.ixneren.common.android.AppInfo;
import com.ixneren.common.android.LaunchInfo;
import com.ixneren.common.android.Logger2;
import com.ixneren.common.android.ShareSheet;

import geometry.LineSegment;
import geometry.Point2;

import sound.SoundEffects;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class DiffGameActivity extends Activity {

  /**
   * The three screens a round moves through: setPhase shows exactly one matching panel.
   */
  private enum GamePhase {
    PRE_GAME,
    GAME,
    END_GAME
  }
        
  private static final String   LOG_TAG       = DiffGameActivity.class.getSimpleName();
  private Typeface               titleFont;
                                
  private String                localImagePath;

  private GestureDetectorCompat leftGestures;
  private GestureDetectorCompat rightGestures;

  private CountDownTimer        countDownTimer;

  private DiffGame               game;
  private DiffGame               pendingGame;

  /**
   * Bitmap size in pixels. A value of -1 means not yet read: handleImageTap fills it on the first
   * tap and restartGame resets it, so each level's bitmap is measured again.
   */
  private int                   imageWidth    = -1;
  private int                   imageHeight   = -1;

  private DiffImageView         leftImage;
  private DiffImageView         rightImage;

  private View                  preGamePanel;
  private ViewGroup             gamePanel;
  private ScrollView            resultScroll;

  private TextView              timerText;
  private TextView              scoreText;
  private TextView              foundCountText;

  private ShareSheet            shareDialog;

  private long                  remainingTimeMillis;
  private int                   score;

  private Animation             urgentAnimation;
  private Animation             scoreAnimation;
  private Animation             foundAnimation;

  private LinearLayout          containerLayout;

  /**
   * Ids of the difference points already found in this round. Its size against the level's point
   * count decides when the round is complete.
   */
  private Set foundPointIds;

  private ImageView             startAnotherButton;
  private View                  resultPanel;
  private View loadingIndicator;

  /**
   * Static, so once any hint is used it stays set for every later instance in the same process,
   * and the timer stops pulsing the hint button.
   */
  private static boolean        hintUsed      = false;
  private Animation             hintAnimation;
  private View                  hintButton;

  /**
   * Stays false until the images have loaded. This stops onResume from starting the timer during
   * the pre-game download.
   */
  private boolean               gameStarted;
  private SoundEffects          soundEffects;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    setContentView(LayoutIds.diffGameActivity);

    LifecycleHooks.getHook().attach(this);
    preGamePanel = findViewById(ViewIds.preGamePanel);
    gamePanel = (ViewGroup) findViewById(ViewIds.gamePanel);
    resultScroll = (ScrollView) findViewById(ViewIds.resultScroll);

    foundCountText = (TextView) findViewById(ViewIds.foundCountText);
    View diffImages = findViewById(ViewIds.diffImages);
    leftImage = (DiffImageView) diffImages.findViewById(ViewIds.leftImage);
    rightImage = (DiffImageView) diffImages.findViewById(ViewIds.rightImage);

    timerText = (TextView) findViewById(ViewIds.timerText);
    scoreText = (TextView) findViewById(ViewIds.scoreText);

    containerLayout = (LinearLayout) findViewById(ViewIds.containerLayout);
    
    hintButton = findViewById(ViewIds.hintButton);
    hintButton.setOnTouchListener(hintTouchListener);

    urgentAnimation = AnimationUtils.loadAnimation(this, AnimationIds.timerUrgent);
    scoreAnimation = AnimationUtils.loadAnimation(this, AnimationIds.counterBump);
    foundAnimation = AnimationUtils.loadAnimation(this, AnimationIds.counterBump);
    hintAnimation = AnimationUtils.loadAnimation(this, AnimationIds.hintAttention);
    
    setupShareButtons();
    soundEffects = new SoundEffects(this, new int[] {SoundIds.levelComplete, SoundIds.pointFound, SoundIds.miss, SoundIds.timerTick, SoundIds.timeUp, SoundIds.timerStart}, 3);
    
    Intent intent = getIntent();
    new LaunchInfo(intent).trackLaunch("DiffGame");
        
    Bundle extras = intent.getExtras();

    // When the repository is not available, the method returns before any level is chosen or any
    // download starts, and phase stays null.
    if (!DiffGameRepository.getInstance(this).isAvailable()) {
      return;
    }

    // Restores a recreated activity. The found ids come back as a list because the Bundle holds an
    // ArrayList<String>, and they are copied into a fresh set.
    if (savedInstanceState != null) {
      String levelId = savedInstanceState.getString("sdfi");
      ArrayList<String> delaydFoundPoints = savedInstanceState.getStringArrayList("sgd");
      foundPointIds = new HashSet(delaydFoundPoints);
      this.game = (DiffGame) DiffGameRepository.getInstance(this).getLevel(levelId);
      score = savedInstanceState.getInt("ss");
      remainingTimeMillis = savedInstanceState.getLong("stl");
    } else if (extras != null) {
      String id = extras.getString("lvlid");
      foundPointIds = new HashSet();
      this.game = (DiffGame) DiffGameRepository.getInstance(this).getLevel(id);
      score = 0;
      remainingTimeMillis = getGameDurationMillis();
    } else {
      foundPointIds = new HashSet();
      this.game = (DiffGame) DiffGameRepository.getInstance(this).getNextLevel();
      score = 0;
      remainingTimeMillis = getGameDurationMillis();
    }

    // Font from the app assets. applyTextStyle applies it to the game panel's text once the images
    // have loaded.
    titleFont = Typeface.createFromAsset(getAssets(), "bangers.ttf");

    updateFoundCount();

    loadGameImages();
  }

  @Override
  protected void onDestroy() {
    super.onDestroy();
    
    soundEffects.release();
  }

  @Override
  protected void onPause() {
    super.onPause();
    // Only a running game owns a timer. Cancelling it here and recreating it in onResume lets the
    // countdown continue from remainingTimeMillis.
    if (phase == GamePhase.GAME) {
      stopTimer();
    }
  }

  @Override
  protected void onResume() {
    super.onResume();

    if (phase == GamePhase.GAME) {
      startTimer();
    }
  }


  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // Nothing is saved when no level was chosen, for example when the repository was unavailable.
    if (game == null) {
      return;
    }

    outState.putString("sdfi", game.getLevelId());
    outState.putInt("ss", score);
    outState.putLong("stl", remainingTimeMillis);


    // The found set is copied into an ArrayList so it can be stored as a string list and rebuilt
    // into a set in onCreate.
    ArrayList<String> delayedGrowToIds = new ArrayList(foundPointIds.size());
    delayedGrowToIds.addAll(foundPointIds);
    outState.putStringArrayList("sgd", delayedGrowToIds);

  }
  
  @Override
  protected void onStart() {
    super.onStart();
    AnalyticsHolder.getInstance().activityStart(this);
  }

  @Override
  protected void onStop() {
    super.onStop();
    AnalyticsHolder.getInstance().activityStop(this);
  }
  
  @Override
  public void onBackPressed() {
    // A first back press only closes an open share sheet. A second one leaves the activity.
    if (shareDialog != null && shareDialog.isShowing()) {
      shareDialog.dismiss();
      shareDialog = null;
      return;
    }
    
    super.onBackPressed();

  }

  /**
   * Returns the closest unfound point within 24dp of pos, which is given in bitmap pixels. Point
   * coordinates are fractions of the image: with an 800 px wide bitmap, x = 0.25 maps to 200 px. A
   * found point is skipped even when it is the closest, and null means nothing matched.
   */
  private DiffPoint findDiffPointNear(float[] pos) {
    final List<DiffPoint> diffPoints = game.getDiffPoints();
    
    Point2 dpp = new Point2();
    float minDist = Float.MAX_VALUE;
    DiffPoint minPoint = null;
    for (DiffPoint dp : diffPoints) {
      dpp.set(dp.getX() * imageWidth, dp.getY() * imageHeight);
      
      float distance = LineSegment.distance(dpp.x,  dpp.y, pos[0], pos[1]);
      // Distance is converted to dp so the tap tolerance stays the same physical size on any
      // screen density.
      if (distance < minDist && DensityUtils.pxToDp(this, distance) < 24) {
        if (!foundPointIds.contains(dp.getId())) {
          minPoint = dp;
          minDist = distance;
        }
      }
    }
    
    return minPoint;
  }

  /**
   * Tries the hard-coded package names in order and returns the info of the first one installed.
   * Missing packages are skipped, and null is returned when none are installed.
   */
  private ApplicationInfo findShareAppInfo() {
    PackageManager pm = getPackageManager();
    String[] appsToShareTo = new String[] {"com.whatsapp", "com.tencent.mm"};
    ApplicationInfo shareAppInfo = null;
    for (String packageName : appsToShareTo) {
      try {
        shareAppInfo = pm.getApplicationInfo(packageName, 0);
      } catch (PackageManager.NameNotFoundException e) {
        continue;
      }
      break;
    }
    
    return shareAppInfo;
  }
  
  private int getGameDurationMillis() {
    // Converts the level's limit to milliseconds, for example 90 s becomes 90000 ms. A limit of 0
    // gives 0.
    return game.getAvailableTimeInSeconds() * 1000;
  }
  
  /**
   * Both image views use the left view's matrix here. The views are linked, so a tap on either one
   * maps to the same bitmap pixel.
   */
  private boolean handleImageTap(MotionEvent e, DiffImageView imageView) {
    if (imageWidth <= 0) {
      imageWidth = leftImage.getBitmap().getWidth();
      imageHeight = leftImage.getBitmap().getHeight();
    }
    
    Matrix inverseMatrix = new Matrix();
    // The inverse of the view's image matrix turns touch coordinates, which may be zoomed or
    // panned, into bitmap pixels. mapPoints then overwrites pos in place.
    leftImage.getImageMatrix().invert(inverseMatrix);
    
    float[] pos = new float[2];
    pos[0] = e.getX();
    pos[1] = e.getY();
    inverseMatrix.mapPoints(pos);
    
    float imageX = pos[0];
    float imageY = pos[1];
    
    // A tap outside the bitmap area returns false, so the gesture is not consumed and the tap
    // counts as neither a find nor a miss.
    if (imageX < 0 || imageX > imageWidth || imageY < 0 || imageY > imageHeight) {
      return false;
    }
    
    DiffPoint diffPoint = findDiffPointNear(pos);
    if (diffPoint != null) {
      onPointFound(diffPoint);
    } else {
      onMiss(imageView, e);
    }
    
    return true;
  }

  private void hideResultButtons() {
    startAnotherButton.setVisibility(View.GONE);
    resultPanel.setVisibility(View.GONE);
  }

  private void loadBitmapIntoImageView(String path, ImageView imageView) throws IOException {
    Bitmap bitmap = BitmapFactory.decodeFile(path);
    // decodeFile returns null for a missing or undecodable file. Turning that into an IOException
    // sends the caller to its error path.
    if (bitmap == null) {
      throw new IOException("can load image: " + path);
    }
    
    imageView.setImageBitmap(bitmap);
  }
  
  private void loadBitmapInto(String path, DiffImageView imageView) throws IOException {
    Bitmap bitmap = BitmapFactory.decodeFile(path);
    if (bitmap == null) {
      throw new IOException("can load image: " + path);
    }
    
    imageView.setBitmap(bitmap);
  }
  
  private void onPointFound(DiffPoint diffPoint) {
    soundEffects.play(SoundIds.pointFound);
    foundPointIds.add(diffPoint.getId());
    // The point is added to both views so it is marked on each picture.
    leftImage.addPoint(diffPoint);
    rightImage.addPoint(diffPoint);
    updateFoundCount();
    
    // The bonus is the remaining whole seconds: 45300 ms left adds 45 points.
    score += remainingTimeMillis / 1000;
    updateScore();
    
    // All points found ends the round early. The timer is stopped first so that onFinish cannot
    // call showResult a second time.
    if (foundPointIds.size() == game.getDiffPoints().size()) {
      stopTimer();
      soundEffects.play(SoundIds.levelComplete);
      DiffGameRepository.getInstance(this).markLevelCompleted(game.getLevelId());
      showResult();
    }
  }

  private void showResult() {
    TextView scoreText = (TextView) findViewById(ViewIds.finalScoreText);
    scoreText.setText(getString(StringIds.finalScore, score));
    
    int diffPointCount = game.getDiffPoints().size();
    // Ranks by the share of points found: 7 of 10 gives 0.7, which is rankGood. Only a ratio above
    // 0.95 reaches rankPerfect and shows the trophy.
    float foundRatio = foundPointIds.size() / (float) diffPointCount;
    
    TextView rankText = (TextView) findViewById(ViewIds.rankText);
    final ImageView trophy = (ImageView) findViewById(ViewIds.trophy);
    
    if (foundRatio <= 0.3f) {
      rankText.setText(StringIds.rankPoor);
    } else if (foundRatio <= 0.6f) {
      rankText.setText(StringIds.rankFair);
    } else if (foundRatio <= 0.95f) {
      rankText.setText(StringIds.rankGood);
    } else {
      rankText.setText(StringIds.rankPerfect);
    }
    
    if (foundRatio <= 0.95f) {
      trophy.setVisibility(View.GONE);
    } else {
      trophy.setVisibility(View.VISIBLE);
      
      int width = gamePanel.getWidth();
      // A width of 0 means the panel has not been laid out yet. The trophy is then shown without
      // its entrance animation.
      if (width > 0) {
        AnimationSet animSet = new AnimationSet(true);
      
        // The trophy flies in from one panel width to the left and a quarter of the height down,
        // shrinking from 3x, turning back from 60 degrees and fading in over 700 after a 200
        // offset.
        animSet.addAnimation(new TranslateAnimation(-gamePanel.getWidth(), 0, gamePanel.getHeight() / 4, 0));
        animSet.addAnimation(new ScaleAnimation(3, 1, 3, 1));
        animSet.addAnimation(new RotateAnimation(60, 0));
        animSet.addAnimation(new AlphaAnimation(0, 1));
        animSet.setDuration(700);
        animSet.setStartOffset(200);
        
        trophy.startAnimation(animSet);
      }
    }
    
    resultPanel = findViewById(ViewIds.resultPanel);
    // The buttons are looked up and their listeners attached only on the first result, while
    // resultPanel is fetched again every time.
    if (startAnotherButton == null) {
      startAnotherButton = (ImageView)findViewById(ViewIds.startAnotherButton);
      loadingIndicator = findViewById(ViewIds.loadingIndicator);
      startAnotherButton.setOnClickListener(new View.OnClickListener() {
          
        @Override
        public void onClick(View v) {
          AnalyticsHolder.getInstance().logEvent("diffGameStartAnother", game.getLevelId());
          restartGame();
        }
      });
      
      View startAgainButton = findViewById(ViewIds.startAgainButton);
      startAgainButton.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          AnalyticsHolder.getInstance().logEvent("diffGameStartAgain", game.getLevelId());
          // Replaying sets the pending level to the current one, so restartGame loads the same
          // level again.
          pendingGame = game;
          restartGame();
        }
      });
    }
  
    startAnotherButton.setImageBitmap(null);
    loadingIndicator.setVisibility(View.GONE);
    
    // When no replay is pending, the next level is picked. If it equals the current level and
    // there is more than one level, the repository is asked once more, so the button offers a
    // different level when one exists.
    if (pendingGame == null && DiffGameRepository.getInstance(this).hasLevels()) {
      pendingGame = (DiffGame)DiffGameRepository.getInstance(this).getNextLevel();
      if (pendingGame.getLevelId().equals(game.getLevelId())) {
        if (DiffGameRepository.getInstance(this).getLevels().size() > 1) {
          pendingGame = (DiffGame)DiffGameRepository.getInstance(this).getNextLevel();
        }
      }
    }    
    
    if (pendingGame != null) {
      startAnotherButton.setVisibility(View.VISIBLE);
      resultPanel.setVisibility(View.VISIBLE);
      
      DiffImageDownloader downloader = new DiffImageDownloader(this);
      loadingIndicator.setVisibility(View.VISIBLE);
      // Only the first image of the next level is downloaded, as the button preview. Both
      // callbacks post back to the UI thread because the views must be changed there.
      downloader.download(pendingGame, DiffImageDownloader.DownloadMode.FIRST_IMAGE_ONLY, new DiffImageDownloader.DownloadCallback() {
        @Override
        public void onDownloaded(final String path, final String path_) {
          runOnUiThread(new Runnable() {
            public void run() {
              loadingIndicator.setVisibility(View.GONE);
              loadStartImage(path);
            }            
          });
        }
        
        @Override
        public void onFailed(List addresses) {
          runOnUiThread(new Runnable() {
            public void run() {
              loadingIndicator.setVisibility(View.GONE);
              hideStartImage();
            }            
          });
        }
      });
    } else {
      hideResultButtons();
    }
    
    resultScroll.setVisibility(View.VISIBLE);
    // Slides the results up from one panel height below. The game panel is hidden and the phase
    // set to END_GAME only when the slide ends, so the phase reads GAME until then.
    Animation animation = new TranslateAnimation(0, 0, gamePanel.getHeight(), 0);
    animation.setDuration(300);
    animation.setInterpolator(new DecelerateInterpolator());
    animation.setAnimationListener(new Animation.AnimationListener() {
      @Override
      public void onAnimationEnd(Animation arg0) {
        gamePanel.setVisibility(View.INVISIBLE);
        setPhase(GamePhase.END_GAME);
      }
      
      @Override
      public void onAnimationRepeat(Animation arg0) {
      }
      
      @Override
      public void onAnimationStart(Animation arg0) {
      }
    });
    resultScroll.scrollTo(0, 0);
    resultScroll.startAnimation(animation);
  }
  
  /**
   * Called from the timer's onFinish when the countdown reaches zero, whatever the number of
   * points found.
   */
  private void onTimeUp() {
    soundEffects.play(SoundIds.timeUp);
    showResult();
  }

  private void onMiss(DiffImageView imageView, MotionEvent e) {
    soundEffects.play(SoundIds.miss);
    
    // Highlights the tapped spot in view coordinates, with a duration argument of 1500.
    imageView.showHighlight(e.getX(), e.getY(), 1500);
    // The penalty never takes the score below zero: a score of 2 becomes 0, not -1.
    score = Math.max(0, score - 3);
    updateScore();
    
  }
  
  private void loadStartImage(String imagePath) {
    try {
      loadBitmapIntoImageView(imagePath, startAnotherButton);
    } catch (IOException e) {
      hideStartImage();
    }
  }
  
  /**
   * A preview that failed to load hides both the start-another button and the result panel.
   */
  private void hideStartImage() {
    hideResultButtons();
  }
  
  /**
   * Walks the view tree depth first and restyles every TextView in any nested group, leaving other
   * views unchanged.
   */
  private void applyTextStyle(ViewGroup vg, Typeface font, int color) {
    int childCount = vg.getChildCount();
    for (int i = 0; i < childCount; i++) {
      View child = vg.getChildAt(i);
      if (child instanceof TextView) {
        TextView textView = (TextView)child;
        textView.setTypeface(font);
        textView.setTextColor(color);
      } else if (child instanceof ViewGroup) {
        applyTextStyle((ViewGroup)child, font, color);
      }
    }
  }
  
  private void setupShareButtons() {
    PackageManager pm = getPackageManager();
    View shareInApp = findViewById(ViewIds.shareInApp);
    ApplicationInfo shareApp = findShareAppInfo();
    // The in-app share row is hidden when none of the listed apps is installed. Otherwise it shows
    // that app's own icon and label.
    if (shareApp == null) {
      shareInApp.setVisibility(View.GONE);
    } else {
      ImageView imageView = (ImageView)shareInApp.findViewById(ViewIds.shareAppIcon);
      TextView captionView = (TextView) shareInApp.findViewById(ViewIds.shareAppLabel);
      imageView.setImageDrawable(shareApp.loadIcon(pm));
      captionView.setText(shareApp.loadLabel(pm));
      
      shareInApp.setOnClickListener(new View.OnClickListener() {
        
        @Override
        public void onClick(View v) {
          shareResult(shareApp);
        }
      });
    }
    
    // The extra share button and its divider are hidden every time this screen is set up.
    findViewById(ViewIds.extraShareButton).setVisibility(View.GONE);
    findViewById(ViewIds.extraShareDivider).setVisibility(View.GONE);
    
    View moreOptionsButton = findViewById(ViewIds.moreShareOptions);
    moreOptionsButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        shareResult(null);
      }
    });
  }
  
  /**
   * Builds a store link whose referrer carries the ad placement's tracking id, the app name and
   * the level id, and attaches the first game image as a file URI. localImagePath is only set
   * after a download succeeds, so this expects the images to have loaded.
   */
  private void shareResult(ApplicationInfo chosenAppInfo) {
    ArrayList shareUris = new ArrayList();
    String playLink = "https://play.google.com/store/apps/details?id=com.example.photoapp&referrer=utm_source%3D"
        + AdPlacement.DIFF_GAME_SHARE.getTrackingId() + "%26utm_campaign%3D" + AppInfo.getAppName(this) + "%26scoompaLink%3D" + this.game.getLevelId();
    String notAppShareText = getString(StringIds.shareMessage);
    shareUris.add(AppStoragePaths.getFileUri(this, new File(localImagePath)));

    // With a chosen app the intent is limited to that package. Otherwise a share sheet opens. Each
    // path reports the share to the repository, using the package name or the word "dialog" as the
    // target.
    if (chosenAppInfo != null) {
      Intent shareIntent = AppInfo.createShareIntent(this, shareUris, playLink);
      shareIntent.setPackage(chosenAppInfo.packageName);
      startActivity(shareIntent);

      DiffGameRepository.getInstance(this).onLevelShared(game.getLevelId(), chosenAppInfo.packageName);
    } else {
      shareDialog = ShareSheet.create(this, null, shareUris, notAppShareText, playLink,
          ShareSheet.ShareType.PHOTO);

      DiffGameRepository.getInstance(this).onLevelShared(game.getLevelId(), "dialog");
    }

  }
  
  /**
   * Retry and cancelling the dialog both download the level again. Quit ends the activity.
   */
  private void showErrorDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(StringIds.loadErrorTitle);
    builder.setMessage(StringIds.loadErrorMessage);
    builder.setPositiveButton(StringIds.retry, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        loadGameImages();
      }
    });
    
    builder.setNegativeButton(StringIds.quit, new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        finish();
      }      
    });
    
    builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        loadGameImages();
      }
    });
    
    AlertDialog dialog = builder.create();
    dialog.show();
  }
  
  private GamePhase phase;
  /**
   * Shows the panel that matches the new phase and hides the other two. The stored phase is what
   * onPause and onResume check.
   */
  private void setPhase(GamePhase newPhase) {
    preGamePanel.setVisibility(newPhase == GamePhase.PRE_GAME ? View.VISIBLE : View.GONE);
    gamePanel.setVisibility(newPhase == GamePhase.GAME ? View.VISIBLE : View.GONE);
    resultScroll.setVisibility(newPhase == GamePhase.END_GAME ? View.VISIBLE : View.GONE);
    
    phase = newPhase;
  }
  
  /**
   * preloads images and shows them when loaded
   */
  private void loadGameImages() {
    // Marks the level as started, shows the pre-game panel and clears any hint region before
    // downloading.
    DiffGameRepository.getInstance(this).onLevelStarted(game.getLevelId());
    setPhase(GamePhase.PRE_GAME);
    leftImage.clearRegion();
    rightImage.clearRegion();
    
    DiffImageDownloader downloader = new DiffImageDownloader(this);
    // ALL mode delivers both image paths: path is the first (left) image and path_ the second
    // (right) one.
    downloader.download(game, DiffImageDownloader.DownloadMode.ALL, new DiffImageDownloader.DownloadCallback() {
      @Override
      public void onDownloaded(final String path, final String path_) {
        // The callback can arrive after the activity is destroyed. It then returns before touching
        // any views.
        if(AppInfo.isActivityDestroyed(DiffGameActivity.this)){ 
          return;
        }

        runOnUiThread(new Runnable() {
          public void run() {
            // The first image's path is kept so shareResult can attach it.
            localImagePath = path;
            try {
              loadBitmapInto(path, leftImage);
              loadBitmapInto(path_, rightImage);
            } catch (IOException e) {
              Logger2.log(LOG_TAG, "Error loading bitmap: " + e);
              showErrorDialog();             
              return;
            }
            
            // The level's colours come from the left bitmap: palette[0] colours the panel
            // background and palette[1] its text.
            int[] palette = ColorPalette.extract(leftImage.getBitmap());
            gamePanel.setBackgroundColor(palette[0]);
            applyTextStyle(gamePanel, titleFont, palette[1]);
            leftGestures = new GestureDetectorCompat(DiffGameActivity.this, new GestureDetector.SimpleOnGestureListener() {
              @Override
              public boolean onSingleTapUp(MotionEvent e) {
                return handleImageTap(e, leftImage);
              }
            });
      
            rightGestures = new GestureDetectorCompat(DiffGameActivity.this, new GestureDetector.SimpleOnGestureListener() {
              @Override
              public boolean onSingleTapUp(MotionEvent e) {
                return handleImageTap(e, rightImage);
              }
            });

            leftImage.setOnTouchListener(new View.OnTouchListener() {
              @Override
              public boolean onTouch(View v, MotionEvent event) {
                return leftGestures.onTouchEvent(event);
              }
            });

            rightImage.setOnTouchListener(new View.OnTouchListener() {          
              @Override
              public boolean onTouch(View v, MotionEvent event) {
                return rightGestures.onTouchEvent(event);
              }
            });

            // Each view is linked to the other, so zooming or panning one also moves the other.
            leftImage.setSynchronizedView(rightImage);
            rightImage.setSynchronizedView(leftImage);
            
            updateScore();
            updateFoundCount();
            
            setPhase(GamePhase.GAME);
            // gameStarted must be set before startTimer, which does nothing while it is false.
            gameStarted = true;
            startTimer();
          }          
        });
      }
      
      @Override
      public void onFailed(List addresses) {
        if(AppInfo.isActivityDestroyed(DiffGameActivity.this)){ 
          return;
        }
        
        runOnUiThread(new Runnable() {
          public void run() {
            showErrorDialog();
          }
        });
      }
    });
  }
  /**
   * Does nothing when no level is pending. Otherwise it resets the round state and reloads, then
   * clears pendingGame so the next result screen chooses a new level.
   */
  private void restartGame() {
    if (pendingGame == null) {
      return;
    }

    this.game = pendingGame;
    foundPointIds = new HashSet();
    score = 0;
    // The reference is dropped so that startTimer creates a new timer for the new level.
    countDownTimer = null;
    gameStarted = false;

    remainingTimeMillis = getGameDurationMillis();
    
    leftImage.clearPoints();
    rightImage.clearPoints();
    leftImage.fitToView();
    rightImage.fitToView();
    imageWidth = -1;
    imageHeight = -1;

    timerText.clearAnimation();

    updateFoundCount();
    loadGameImages();
    
    pendingGame = null;
  }

  /**
   * A limit of 0 hides the timer and never starts one. The null check keeps a second timer from
   * starting, and the timer counts down from remainingTimeMillis, so a resumed game continues
   * where it paused.
   */
  private void startTimer() {
    int availableTime = game.getAvailableTimeInSeconds();
    if (availableTime == 0) {
      timerText.setVisibility(View.GONE);
    } else if (countDownTimer == null && gameStarted) {
      timerText.setVisibility(View.VISIBLE);
      soundEffects.play(SoundIds.timerStart);
      countDownTimer = new CountDownTimer(remainingTimeMillis, 1000) {
        @Override
        public void onTick(long millisUntilFinished) {
          // Each tick removes one whole second from the stored time, so the value saved or resumed
          // stays a multiple of 1000 for whole-second limits.
          remainingTimeMillis -= 1000;

          int remainingSeconds = (int) (remainingTimeMillis / 1000);
          timerText.setText(String.valueOf(remainingSeconds) + " ");

          // In the last ten seconds every tick restarts the urgent animation and plays a tick
          // sound.
          if (remainingTimeMillis <= 10000) {
            timerText.clearAnimation();
            timerText.startAnimation(urgentAnimation);
            soundEffects.play(SoundIds.timerTick);
          }
          
          // Until a hint is used, the hint button pulses at 60, 40, 30, 20 and 10 seconds left.
          // These are the values that are at least 10 and either at most 30 and divisible by 10,
          // or at most 60 and divisible by 20.
          if (!hintUsed && remainingSeconds >= 10) {
            if ((remainingSeconds <= 30 && remainingSeconds % 10 == 0) || (remainingSeconds <= 60 && remainingSeconds % 20 == 0)) {
              hintButton.startAnimation(hintAnimation);
            }
          }
        }

        @Override
        public void onFinish() {
          onTimeUp();
        }
      };
      countDownTimer.start();
    }
  }

  private void stopTimer() {
    // Cancelling and clearing the timer lets a later startTimer create a fresh one from the
    // current remaining time.
    if (countDownTimer != null) {
      countDownTimer.cancel();
      countDownTimer = null;
    }
  }

  private void updateFoundCount() {
    foundCountText.clearAnimation();
    foundCountText.startAnimation(foundAnimation);
    int foundCount = foundPointIds.size();
    int totalCount = game.getDiffPoints().size();

    // Shown as found over total, for example "3 / 7 ", with a trailing space like the timer and
    // score texts.
    foundCountText.setText(foundCount + " / " + totalCount + " ");
  }

  private void updateScore() {
    scoreText.clearAnimation();
    scoreText.startAnimation(scoreAnimation);
    scoreText.setText(String.valueOf(score) + " ");
  }  
  
  /**
   * Holding the hint button shows a region around a random unfound point, and releasing or
   * cancelling clears it. Returning true on ACTION_DOWN is what lets this listener receive the
   * later UP or CANCEL.
   */
  private View.OnTouchListener hintTouchListener = new View.OnTouchListener() {
    
    @Override
    public boolean onTouch(View v, MotionEvent event) {
      int actionMasked = event.getActionMasked();
      if (actionMasked == MotionEvent.ACTION_DOWN) {
        hintUsed = true;
        
        List<DiffPoint> diffPoints = game.getDiffPoints();
        List<DiffPoint> leftPoints = new ArrayList<DiffPoint>();
        for (DiffPoint dp : diffPoints) {
          if (!foundPointIds.contains(dp.getId())) {
            leftPoints.add(dp);
          }
        }
        
        if (leftPoints.size() > 0) {
          int leftIndex = (int)(Math.random() * leftPoints.size());
          DiffPoint diffPoint = leftPoints.get(leftIndex);
          final float squareSize = 0.5f;
          float x = diffPoint.getX();
          float y = diffPoint.getY();
          
          // Snaps a half-size square to one of three positions on each axis. For x = 0.5 and y =
          // 0.8, left is 0.25 and top is 0.5, giving the region 0.25, 0.5, 0.75, 1.0.
          float left = x < 0.35f ? 0 : x < 0.65f ? (1 - squareSize) / 2 : 1 - squareSize;
          float top = y < 0.35f ? 0 : y < 0.65f ? (1 - squareSize) / 2 : 1 - squareSize;
          float bottom = top + squareSize;
          float right = left + squareSize;
          
          leftImage.setRegion(left, top, right, bottom);
          rightImage.setRegion(left, top, right, bottom);
        }

        return true;
      } else if (actionMasked == MotionEvent.ACTION_UP || actionMasked == MotionEvent.ACTION_CANCEL) {
        leftImage.clearRegion();
        rightImage.clearRegion();
        
        return true;
      }
      
      return false;
    }
  };
}
