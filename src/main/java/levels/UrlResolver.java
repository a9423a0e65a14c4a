package levels;

import android.content.Context;

import quizzes.QuizManager;

/**
 * Resolves the image URLs of the quiz catalog: relative ones against the URL the catalog was
 * loaded from, absolute ones stay as they are.
 */
public final class UrlResolver {
  private final RemoteRepository repository;

  private UrlResolver(RemoteRepository repository) {
    this.repository = repository;
  }

  public static UrlResolver get(Context context) {
    return new UrlResolver(QuizManager.getInstance(context));
  }

  public String resolve(String url) {
    return repository.resolveUrl(url);
  }
}
