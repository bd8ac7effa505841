package zaldatra;

import java.util.EventListener;

public interface LayerListener extends EventListener
{
    /*!
     *	@func onLayerChanged
     *	  カレントレイヤが変わったことを通知します。
     *	@param le 通知するイベント。変化したレイヤーへの参照を保持します。
     */
	void onLayerChanged(LayerListEvent le);
    /*!
     *	@func onLayerAdded
     *	  レイヤを追加・削除したことを通知します。
     *	@param le 通知するイベント。追加・削除したレイヤーへの参照を保持します。
     */
	void onLayerAdded(LayerListEvent le);
    /**
     * Sent when a layer is removed. PicCanvas rebuilds its images here, while listener removal
     * happens in onLayerDetached.
     */
    void onLayerRemoved(LayerListEvent le);
    /*!
     *	@func onLayerDetached
     *	  レイヤが削除されたことを通知します。
     *	@param le 通知するイベント。削除したレイヤーへの参照を保持します。
     */
	void onLayerDetached(LayerListEvent le);
}
