package com.lorvedex.musikdjremix;

/**
 * Type under which the screens hold their cache source; implemented by AudioCacheService.
 */
public interface CacheLoader
{
}
