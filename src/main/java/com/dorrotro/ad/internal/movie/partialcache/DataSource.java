package com.dorrotro.ad.internal.movie.partialcache;

/**
 * Where a request's bytes come from.
 */
public interface DataSource {
}
