// Stand-in for androidx.core.provider.FontRequest (AndroidX Core): the query for a downloadable
// font provider, as FontsContractCompat.requestFont takes it.
package androidx.core.provider;

import java.util.List;

public final class FontRequest {

    private final String query;

    public FontRequest(String providerAuthority, String providerPackage, String query, List<List<byte[]>> certificates) {
        this.query = query;
    }

    public String getQuery() {
        return query;
    }
}
