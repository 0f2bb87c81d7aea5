/*
 * Watches one path through FileObserver and forwards only delete, move-out, create and move-in
 * events to the registered OnFileListener. All other events are ignored. stopWatching clears the
 * listener before stopping observation.
 */
package com.obtenia.base;

import android.os.FileObserver;

import com.obtenia.base.utils.OnFileListener;

public class SDCardListener extends FileObserver{
	
	private OnFileListener fileListener = null;
	
	public SDCardListener(String path) {
		super(path);
	}

	public void setListener(OnFileListener l) {
		fileListener = l;
	}
	
	@Override
	public void stopWatching() {
		fileListener = null;
		super.stopWatching();
	}

	@Override
	public void onEvent(int event, String path) {
		// The event value is matched exactly, so a value carrying other flag bits goes to default
		// and is dropped.
		switch (event) {
		case FileObserver.MODIFY://内容被修改（event）和文件属性被修改（event | ATTRIB）
			break;

		case FileObserver.CLOSE_NOWRITE://不可写文件被close
			break;

		case FileObserver.OPEN://文件被打开
			break;

		case FileObserver.DELETE://删除watch目录中的文件、子目录、符号链接。
		case FileObserver.MOVED_FROM://文件或目录移出该watch目录
			// The listener is null if never set or after stopWatching.
			if(fileListener != null){
				fileListener.fileEvent(event, path);
			}
			break;

		case FileObserver.CREATE://在watch的目录下创建新文件、子目录、符号链接。
		case FileObserver.MOVED_TO://文件或目录移入该watch目录
			if(fileListener != null){
				fileListener.fileEvent(event, path);
			}
			break;
			
		default:
			break;
		}

	}
	
	
}
