/*
 * Builds the four tabs of the file section in a fixed order: images, music, video and file
 * browser. Each tab is backed by a fragment class name, its title string and a fresh empty Bundle
 * of arguments. getCurrentFragmentName maps the pager's current position back to the fragment of
 * that tab. FileManagerActivity uses it to tell when the file browser is showing, so that it can
 * route the back key to it.
 */
package com.leaf.filemaster.file;

import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.leaf.filemaster.base.BaseActivity2;
import com.leaf.filemaster.image.GalleryFragment;
import com.leaf.filemaster.music.MusicFragment;
import com.leaf.filemaster.video.VideoFragment;

import superfile.file.manager.R;

/**
 * 文件选项卡主容器
 */
public class FileTabsFragment extends BaseActivity2 {

    @Override
    protected void setupTabs() {
        // Images 图片
        String title = getResString(R.string.image);
        Bundle args = new Bundle();
        // The order of the addTab calls fixes which fragment each pager position resolves to in
        // getCurrentFragmentName, and the file browser is added last.
        adapter.addTab(title != null ? title  : getResString(R.string.image), GalleryFragment.class.getName(), args, title);
        // Music 音频
        title = getResString(R.string.music);
        args = new Bundle();
        adapter.addTab(title != null ? title : getResString(R.string.music), MusicFragment.class.getName(), args, title);
        // video 视频
        title = getResString(R.string.video);
        args = new Bundle();
        adapter.addTab(title != null ? title : getResString(R.string.video), VideoFragment.class.getName(), args, title);
        // file browser 文件
        title = getResString(R.string.file);
        args = new Bundle();
        adapter.addTab(title != null ? title : getResString(R.string.file), FileBrowserFragment.class.getName(), args, title);

    }

    /**
     * 当前显示的fragment页面选项卡
     * @return class name of the fragment shown in the current tab, or null
     */
    public String getCurrentFragmentName() {
        // Returns the fragment's class name, or null while no pager exists or no fragment sits at
        // the current position.
        if (viewPager != null) {
            Fragment f = adapter.getFragmentAt(viewPager.getCurrentItem());
            if (f != null) {
                return f.getClass().getName();
            }
        }

        return null;
    }
}
