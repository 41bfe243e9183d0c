package com.zenrano.airshow.autov2.ui;

import android.support.v4.media.MediaBrowserCompat;

/**
 * Provider responsável por retornar acesso ao MediaBrowser para que outros componentes
 * possam navegar entre as fontes de mídia
 */
public interface MediaBrowserProvider {
    /**
     * Implementations return the browser that other components use to browse media sources.
     */
    MediaBrowserCompat getMediaBrowser();
}
