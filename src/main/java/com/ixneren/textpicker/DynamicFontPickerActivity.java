/*
 * Shows a searchable, language-filterable list of downloadable font families with sample images,
 * then downloads the style variants of the tapped family one at a time, caches them and returns
 * the family name to the caller. onCreate builds the list from the catalog minus families already
 * in TypefaceCache. The search watcher and the subset spinner both go through applyFilters, which
 * rebuilds filteredFonts, the list SampleAdapter reads. A tap resets the shared typefaces,
 * variantModifiers and variantIndex fields and starts a request whose TypefaceCallback chains each
 * next variant request until all are stored.
 */
package com.ixneren.textpicker;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.provider.FontsContractCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.ixneren.common.android.AnalyticsHolder;
import com.ixneren.common.android.AppInfo;
import com.ixneren.common.android.DensityUtils;
import com.ixneren.common.android.Logger2;
import com.ixneren.common.android.RemoteConfig;
import com.ixneren.common.android.WindowInsetsHelper;
import com.ixneren.common.android.textrendering.FontDownloader;
import com.ixneren.common.android.textrendering.FontModifier;
import com.ixneren.common.android.textrendering.TypefaceCache;

import image.loader.ImageDownloader;

import app.util.FileUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DynamicFontPickerActivity
  extends AppCompatActivity
  implements TextWatcher, TextView.OnEditorActionListener
{
  private static final String TAG = "DynamicFontPickerActivity";
  private SampleAdapter adapter;
  /**
   * Catalog families not yet in TypefaceCache; filteredFonts is always derived from this list.
   */
  private List allFonts;
  private EditText searchEdit;
  private View clearButton;
  private Spinner subsetSpinner;
  /**
   * Null means no language filter; it also picks the sample image folder, which falls back to
   * LATIN when null.
   */
  private DynamicFontFamily.Subset subsetFilter;
  /**
   * Typefaces gathered for the family being downloaded, keyed by FontModifier; replaced with a
   * fresh map on each tap.
   */
  private Map typefaces;
  /**
   * What the adapter shows: at first an unmodifiable view of allFonts, then a new ArrayList on
   * every applyFilters pass.
   */
  private List filteredFonts;
  private ImageDownloader imageLoader;
  private View progressView;
  private RecyclerView recyclerView;
  private Matrix previewMatrix;
  private TypefaceCallback typefaceCallback;
  /**
   * Order of this list is the download order; variantIndex points at the variant whose typeface is
   * expected next.
   */
  private List variantModifiers;
  private int variantIndex;
  private FontPrefs fontPrefs;

  /**
   * Visibility 4 is INVISIBLE, so the button keeps its layout space; once the watcher is attached,
   * setting the text also triggers afterTextChanged and a refilter.
   */
  private void clearSearch() {
    this.searchEdit.setText("");
    this.clearButton.setVisibility(4);
  }

  /**
   * A font is kept only if it passes both the subset test and the query test; an empty trimmed
   * query passes everything. Callers must notify the adapter afterwards.
   */
  private void applyFilters() {
    String query = this.searchEdit.getText().toString().trim();
    this.filteredFonts = new ArrayList(this.allFonts.size());
    for (DynamicFontFamily font : (List<DynamicFontFamily>) this.allFonts)
      if (((this.subsetFilter == null) || (Arrays.asList(font.getSubsets()).contains(this.subsetFilter))) && (
        (query.length() == 0) || (matchesQuery(font, query))))
        this.filteredFonts.add(font);
  }

  /**
   * Result code -1 is RESULT_OK, and the family name travels under the "esfn" extra.
   */
  private void finishWithResult(String familyName)
  {
    Intent result = new Intent();
    result.putExtra("esfn", familyName);
    setResult(-1, result);
    finish();
  }

  public void afterTextChanged(Editable s) {
    String query = this.searchEdit.getText().toString().trim();

    // 0 is VISIBLE and 4 INVISIBLE; a whitespace-only query hides the button and shows every font.
    this.clearButton.setVisibility(query.length() == 0 ? 4 : 0);

    applyFilters();
    this.adapter.notifyDataSetChanged();
  }

  public void beforeTextChanged(CharSequence s, int start, int count, int after)
  {
  }

  public void onConfigurationChanged(Configuration newConfig)
  {
    super.onConfigurationChanged(newConfig);
    // Android calls this only for changes the activity handles itself, and the picker then closes
    // instead of rebuilding its list and download state.
    finish();
  }

  protected void onCreate(Bundle savedInstanceState) {
    EdgeToEdge.enable(this);
    super.onCreate(savedInstanceState);
    this.fontPrefs = FontPrefs.getInstance(this);

    // Worked example at density 2: maxSide is 96px, scale is 96/96*0.7 = 0.7, and the 67.2px-tall
    // image is shifted down 14.4px, leaving 14.4px above and below.
    float maxSide = DensityUtils.dpToPx(this, 48.0F);
    // Scales the 96px sample images to 70% of the row height and centers them vertically.
    this.previewMatrix = new Matrix();
    float scale = maxSide / 96.0F * 0.7F;
    this.previewMatrix.postScale(scale, scale, 0.0F, 0.0F);
    this.previewMatrix.postTranslate(0.0F, 0.15F * maxSide);
    this.imageLoader = new ImageDownloader(this, "fontpicker_samples", 50);

    setContentView(R.layout.activity_dynamic_font_picker);
    WindowInsetsHelper.apply(this, findViewById(R.id.root));

    this.progressView = findViewById(R.id.progress);

    RecyclerView rv = this.recyclerView = ((RecyclerView)findViewById(R.id.recycler_view));

    LinearLayoutManager layoutManager = new LinearLayoutManager(this);
    rv.setLayoutManager(layoutManager);
    DividerItemDecoration div = new DividerItemDecoration(this, layoutManager.getOrientation());
    rv.addItemDecoration(div);
    TypefaceCache typefaceCache = TypefaceCache.getInstance();
    // Copied so the removal loop below does not change the catalog's own list.
    this.allFonts = new ArrayList(DynamicFontCatalog.getInstance(this).getAllDynamicFonts());

    // Removing through the iterator avoids ConcurrentModificationException; families already in
    // TypefaceCache are hidden from the picker.
    Iterator it = this.allFonts.iterator();
    while (it.hasNext()) {
      DynamicFontFamily font = (DynamicFontFamily)it.next();
      if (typefaceCache.getFamilyNames().contains(font.getFamilyName())) {
        it.remove();
      }

    }

    this.filteredFonts = Collections.unmodifiableList(this.allFonts);
    this.adapter = new SampleAdapter();
    rv.setAdapter(this.adapter);

    this.subsetSpinner = ((Spinner)findViewById(R.id.subset_spinner));
    ArrayAdapter spinnerAdapter = new ArrayAdapter(this, R.layout.subset_spinner_item);

    // Entry 0 is the all-languages item and one entry follows per display id; the listener's
    // position-1 mapping relies on these coming in Subset.values() order.
    spinnerAdapter.add(getResources().getString(R.string.all_languages));
    for (int displayResId : DynamicFontFamily.Subset.getAllDisplayResIds()) {
      spinnerAdapter.add(getResources().getString(displayResId));
    }
    // Subset.valueOf throws IllegalArgumentException for a stored name that matches no Subset
    // constant.
    String lastSubset = this.fontPrefs.getSelectedFont();
    if (lastSubset != null) {
      this.subsetFilter = DynamicFontFamily.Subset.valueOf(lastSubset);
    }
    // For example a subset with ordinal 2 selects spinner position 3, while no filter selects
    // position 0.
    int selectionIndex = this.subsetFilter != null ? this.subsetFilter.ordinal() + 1 : 0;

    this.subsetSpinner.setAdapter(spinnerAdapter);
    this.subsetSpinner.setSelection(selectionIndex);
    this.subsetSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
    {
      public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        DynamicFontFamily.Subset newSubsetFilter = null;
        // Position 0 is the "all" entry; the others follow the Subset order.
        if (position > 0) {
          newSubsetFilter = DynamicFontFamily.Subset.values()[(position - 1)];
          AnalyticsHolder.get().logEvent("fontsFilteredByLanguage", new String[] { newSubsetFilter.getStableId() });
        }
        DynamicFontPickerActivity.this.subsetFilter = newSubsetFilter;
        // Saved at once so the next launch restores the same filter; choosing "all" stores null.
        DynamicFontPickerActivity.this.fontPrefs.setSelectedFont(DynamicFontPickerActivity.this.subsetFilter != null ? DynamicFontPickerActivity.this.subsetFilter.name() : null);
        DynamicFontPickerActivity.this.fontPrefs.save(DynamicFontPickerActivity.this);
        DynamicFontPickerActivity.this.applyFilters();
        DynamicFontPickerActivity.this.adapter.notifyDataSetChanged();
      }

      public void onNothingSelected(AdapterView<?> parent) {
      }
    });
    this.clearButton = findViewById(R.id.clear_search);
    // Mode 3 is SOFT_INPUT_STATE_ALWAYS_HIDDEN, so the keyboard does not open by itself when the
    // picker appears.
    getWindow().setSoftInputMode(3);
    this.clearButton.setOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v) {
        DynamicFontPickerActivity.this.clearSearch();
      }
    });
    this.searchEdit = ((EditText)findViewById(R.id.search_text));
    // Runs before the watcher is attached on the next lines, so it only resets the text and hides
    // the clear button without filtering.
    clearSearch();
    this.searchEdit.setOnEditorActionListener(this);
    this.searchEdit.addTextChangedListener(this);
  }

  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    // 3 is IME_ACTION_SEARCH, 6 is IME_ACTION_DONE, and the key test matches an ENTER key-down.
    // Filtering already happens while typing, so these actions only hide the keyboard and are
    // consumed.
    if ((actionId == 3) || (actionId == 6) || ((event != null) && (event.getAction() == 0) && (event.getKeyCode() == 66)))
    {
      hideKeyboard(this);
      return true;
    }
    return false;
  }

  public void onTextChanged(CharSequence s, int start, int before, int count)
  {
  }

  /**
   * REGULAR always comes first, followed by each variant that meetsVariantCriteria accepts, giving
   * one to four entries.
   */
  static List getVariantModifiers(DynamicFontFamily font) {
    List result = new ArrayList();
    result.add(FontModifier.REGULAR);
    if (font.meetsVariantCriteria(true, false)) {
      result.add(FontModifier.BOLD);
    }
    if (font.meetsVariantCriteria(false, true)) {
      result.add(FontModifier.ITALIC);
    }
    if (font.meetsVariantCriteria(true, true)) {
      result.add(FontModifier.BOLD_ITALIC);
    }
    return result;
  }

  private void hideKeyboard(Context context) {
    // "input_method" is Context.INPUT_METHOD_SERVICE.
    InputMethodManager imm = (InputMethodManager)context.getSystemService("input_method");

    imm.hideSoftInputFromWindow(this.searchEdit.getWindowToken(), 0);
  }

  /**
   * Case-insensitive match at the start of the name or at the start of any later space-separated
   * word. For example "sans" matches "Open Sans", but "ans" does not.
   */
  private boolean matchesQuery(DynamicFontFamily font, String query) {
    String lcQuery = query.toLowerCase();
    return (font.getFamilyName().toLowerCase().startsWith(lcQuery)) || (font.getFamilyName().toLowerCase().contains(" " + lcQuery));
  }

  private void showProgress()
  {
    // Posted to the UI thread so the font callbacks can call it from any thread; 0 is VISIBLE and
    // 8 is GONE.
    runOnUiThread(new Runnable()
    {
      public void run() {
        DynamicFontPickerActivity.this.progressView.setVisibility(0);
      }
    });
  }

  private void hideProgress() {
    runOnUiThread(new Runnable()
    {
      public void run() {
        DynamicFontPickerActivity.this.progressView.setVisibility(8);
      }
    });
  }

  /**
   * Reads filteredFonts directly, so every replacement of that list must be followed by
   * notifyDataSetChanged.
   */
  private class SampleAdapter extends RecyclerView.Adapter<DynamicFontPickerActivity.SampleViewHolder>
  {
    @Override
    public DynamicFontPickerActivity.SampleViewHolder onCreateViewHolder(ViewGroup parent, int i)
    {
      View itemView = DynamicFontPickerActivity.this.getLayoutInflater().inflate(R.layout.font_sample_item, parent, false);

      return new DynamicFontPickerActivity.SampleViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final DynamicFontPickerActivity.SampleViewHolder holder, int position)
    {
      // Recycled holders may still show a finished state, so the spinner is shown again before
      // each new load.
      holder.loadingView.setVisibility(0);
      DynamicFontFamily font = (DynamicFontFamily)DynamicFontPickerActivity.this.filteredFonts.get(position);
      final String familyName = font.getFamilyName();
      DynamicFontFamily.Subset subset = DynamicFontPickerActivity.this.subsetFilter != null ? DynamicFontPickerActivity.this.subsetFilter : DynamicFontFamily.Subset.LATIN;
      // The URL is the remote base joined with the subset's stable id and the family name with
      // spaces turned into underscores, so "Open Sans" becomes .../<id>/Open_Sans.png.
      final String url = FileUtils.concatPath(RemoteConfig.getInstance().getString("fontSamplesUrl"), new StringBuilder().append(subset.getStableId()).append("/").append(familyName.replace(' ', '_')).append(".png").toString());
      final DynamicFontFamily family = font;

      DynamicFontPickerActivity.this.imageLoader.loadWithCallback(url, holder.imageView, new ImageDownloader.ImageCallback()
      {
        @Override
        public void onError(ImageDownloader.ImageCallback.ErrorType errorType) {
          Logger2.log(DynamicFontPickerActivity.TAG, "Couldn't load [" + url + "] due to " + errorType);

          holder.loadingView.setVisibility(8);
        }

        @Override
        public void onComplete() {
          holder.loadingView.setVisibility(8);
          // The matrix is re-applied once the loaded image is in place, so it keeps the 70% scale
          // and offset.
          holder.imageView.setImageMatrix(DynamicFontPickerActivity.this.previewMatrix);
        }
      });
      holder.imageView.setOnClickListener(new View.OnClickListener()
      {
        public void onClick(View v) {
          // The first request is always the non-italic regular weight, matching REGULAR at index 0
          // of variantModifiers.
          int weight = family.getMatchingWeight(false, false);
          DynamicFontPickerActivity.this.variantIndex = 0;
          DynamicFontPickerActivity.this.typefaces = new HashMap(4);
          DynamicFontPickerActivity.this.variantModifiers = DynamicFontPickerActivity.getVariantModifiers(family);
          AnalyticsHolder.get().logEvent("fontDownloadRequested", familyName);
          // Kept in a field so each chained request in onTypefaceRetrieved reuses the same
          // callback and family.
          DynamicFontPickerActivity.this.typefaceCallback = DynamicFontPickerActivity.this.new TypefaceCallback(family);

          FontDownloader.getInstance().requestTypeface(DynamicFontPickerActivity.this, familyName, weight, false, DynamicFontPickerActivity.this.typefaceCallback);

          DynamicFontPickerActivity.this.showProgress();
        }
      });
    }

    private SampleAdapter() {
    }

    @Override
    public int getItemCount() {
      return DynamicFontPickerActivity.this.filteredFonts.size();
    }
  }

  private class SampleViewHolder extends RecyclerView.ViewHolder
  {
    private ImageView imageView;
    private View loadingView;

    SampleViewHolder(View itemView)
    {
      super(itemView);
      this.imageView = ((ImageView)itemView.findViewById(R.id.sample_image));
      // Set at creation as well, so placeholder content is scaled the same way as loaded samples.
      this.imageView.setImageMatrix(DynamicFontPickerActivity.this.previewMatrix);
      this.loadingView = itemView.findViewById(R.id.sample_progress);
    }
  }

  // Collects the typeface of each style variant in turn, then caches the whole family.
  class TypefaceCallback extends FontsContractCompat.FontRequestCallback
  {
    private DynamicFontFamily family;

    private TypefaceCallback(DynamicFontFamily family)
    {
      this.family = family;
    }

    @Override
    public void onTypefaceRequestFailed(int reason) {
      new StringBuilder().append("Typeface retrieve failed. Reason: ").append(reason);
      AppInfo.showToast(DynamicFontPickerActivity.this, R.string.font_download_failed);
      DynamicFontPickerActivity.this.hideProgress();
      DynamicFontPickerActivity.this.finishActivity(0);
    }

    @Override
    public void onTypefaceRetrieved(Typeface typeface) {
      new StringBuilder().append("Typeface retrieved: ").append(typeface);
      String familyName = this.family.getFamilyName();
      // Drops any callback that arrives after every variant has already been stored.
      if (DynamicFontPickerActivity.this.variantIndex >= DynamicFontPickerActivity.this.variantModifiers.size()) {
        new StringBuilder().append("unexpected index ").append(DynamicFontPickerActivity.this.variantIndex).append(" ").append(DynamicFontPickerActivity.this.variantModifiers.size());
        return;
      }

      DynamicFontPickerActivity.this.typefaces.put((FontModifier)DynamicFontPickerActivity.this.variantModifiers.get(DynamicFontPickerActivity.this.variantIndex), typeface);
      DynamicFontPickerActivity.this.variantIndex += 1;
      // Worked example: a family with bold and italic but no bold-italic gives [REGULAR, BOLD,
      // ITALIC]. Three retrievals fill indexes 0 to 2, and at index 3 the else branch caches the
      // family.
      if (DynamicFontPickerActivity.this.variantIndex < DynamicFontPickerActivity.this.variantModifiers.size()) {
        FontModifier modifier = (FontModifier)DynamicFontPickerActivity.this.variantModifiers.get(DynamicFontPickerActivity.this.variantIndex);
        boolean italic = false;
        int weight;
        switch (modifier) {
        case BOLD:
          weight = this.family.getMatchingWeight(true, false);
          italic = false;
          break;
        case ITALIC:
          italic = true;
          weight = this.family.getMatchingWeight(false, true);
          break;
        case BOLD_ITALIC:
          italic = true;
          weight = this.family.getMatchingWeight(true, true);
          break;
        // Only REGULAR can reach this case, and it sits at index 0, which is never requested here;
        // weight 400 is the fallback.
        default:
          new StringBuilder().append(modifier).append(" unexpected now!");
          weight = 400;
        }
        FontDownloader.getInstance().requestTypeface(DynamicFontPickerActivity.this, familyName, weight, italic, DynamicFontPickerActivity.this.typefaceCallback);
      }
      else {
        // Once cached, the family is left out of the list the next time the picker opens.
        TypefaceCache.getInstance().putFamily(familyName, DynamicFontPickerActivity.this.typefaces);
        DynamicFontPickerActivity.this.fontPrefs.addFont(familyName);
        DynamicFontPickerActivity.this.fontPrefs.save(DynamicFontPickerActivity.this);
        DynamicFontPickerActivity.this.hideProgress();
        DynamicFontPickerActivity.this.finishWithResult(familyName);
      }
    }
  }

  /**
   * Builds an explicit Intent that launches this picker.
   */
  public static class IntentBuilder
  {
    private Intent intent;

    public IntentBuilder(Context context)
    {
      this.intent = new Intent(context, DynamicFontPickerActivity.class);
    }

    public Intent getIntent() {
      return this.intent;
    }
  }
}
