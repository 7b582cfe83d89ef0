/*
 * Shows a reusable dialog listing a song's title, path, size, album, artist, duration and genre.
 * The dialog is built once on the first call and kept in a field, so later calls only refill its
 * text views. Title, path, size, album and artist come from the Song. Duration and genre are read
 * from the audio file with a MediaMetadataRetriever, which is released before the method returns.
 */
package com.lorberen.musicplayer.util;

import android.app.Dialog;
import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.lorberen.musicplayer.R;
import com.lorberen.musicplayer.songs.Song;

import java.io.IOException;

public class SongDetailsDialogUtil {
    /**
     * Created on the first showSongDetails call and reused afterwards, so it stays tied to the
     * context passed that first time.
     */
    private Dialog songDetailsDialog;

    public void showSongDetails(Context context, Song song){
        // A null song returns before the dialog is created or changed.
        if (song == null) return;
        if (songDetailsDialog == null) {
           initializeSongDetailsDialog(context);
        }

        TextView tvTitle = songDetailsDialog.findViewById(R.id.txTitleHeadingSongDetails);
        TextView tvLocation = songDetailsDialog.findViewById(R.id.txLocationSongDetails1);
        TextView tvSize = songDetailsDialog.findViewById(R.id.txSizeSongDetails);
        TextView tvDuration = songDetailsDialog.findViewById(R.id.txDurationSongDetails);
        TextView tvAlbum = songDetailsDialog.findViewById(R.id.txAlbumSongDetails);
        TextView tvArtist = songDetailsDialog.findViewById(R.id.txArtistSongDetails);
        TextView tvGenre = songDetailsDialog.findViewById(R.id.txGenreSongDetails);

        tvTitle.setText(song.getTitle());
        tvLocation.setText(song.getData());
        // FileSizeUtil turns the Song's raw size value into the text shown.
        tvSize.setText(new FileSizeUtil().getFileSize(song.getSize()));
        tvAlbum.setText(song.getAlbum());
        tvArtist.setText(song.getArtist());

        // Duration and genre
        MediaMetadataRetriever metadataRetriever = new MediaMetadataRetriever();
        // Duration and genre come from the file itself, not the Song. A missing duration tag shows
        // as 00:00; a non-numeric one makes parseInt throw, which the RuntimeException handler
        // catches, so the dialog is not shown.
        try {
            metadataRetriever.setDataSource(song.getData());
            String duration = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            // A duration tag of "185000" milliseconds becomes 185 seconds, which SongDurationUtil
            // shows as 03:05.
            int dur = duration == null ? 0 : Integer.parseInt(duration) / 1000;

            SongDurationUtil durationUtil = new SongDurationUtil();
            String sDuration = durationUtil.calculateDuration(dur);

            tvDuration.setText(sDuration);

            String gen = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
            // A missing genre tag and an empty one both show as unknown.
            if (gen == null || gen.equals("")){
                tvGenre.setText("unknown");
            } else {
                tvGenre.setText(gen);
            }
            
            // Show the dialog.
            if(songDetailsDialog != null) {
                songDetailsDialog.show();
            }

        } catch (IllegalArgumentException iae) {
            iae.printStackTrace();
        } catch (IllegalStateException ise) {
            ise.printStackTrace();
        } catch (RuntimeException rte) {
            rte.printStackTrace();
        }      
        // Runs whether or not the reads above succeeded, because every exception they raise is
        // caught, so the retriever is freed on each call.
        try {
            metadataRetriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Called only from showSongDetails, and only while the dialog field is still null.
     */
    private void initializeSongDetailsDialog(Context context){
        songDetailsDialog = new Dialog(context);

        // Android requires requestWindowFeature to run before setContentView, so these two calls
        // must stay in this order.
        songDetailsDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        songDetailsDialog.setContentView(R.layout.song_details_layout);

        Window dialogWindow = this.songDetailsDialog.getWindow();
        if (dialogWindow != null) {
            WindowManager.LayoutParams lp = dialogWindow.getAttributes();
            lp.gravity = Gravity.CENTER;
            // A dim amount of zero leaves the screen behind the dialog undimmed; the next call
            // makes the window full width and only as tall as its content.
            lp.dimAmount = 0.0f;
            dialogWindow.setAttributes(lp);
            dialogWindow.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        // A back press or a touch outside dismisses the dialog, but the object is kept for the
        // next call.
        songDetailsDialog.setCancelable(true);
        songDetailsDialog.setCanceledOnTouchOutside(true);
    }
}
