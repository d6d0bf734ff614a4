package com.fenraro.martin;

// The type of the service that controls the audio caches
//********************************************************
public interface CacheController {
}
