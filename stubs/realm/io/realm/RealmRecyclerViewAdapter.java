// Part of stubs/realm: stand-in for io.realm:android-adapters' adapter, which no registry serves. The
// app's adapters read isDataValid() and adapterData, so both are protected here.
package io.realm;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

public abstract class RealmRecyclerViewAdapter<T extends RealmModel, S extends RecyclerView.ViewHolder>
        extends RecyclerView.Adapter<S> {

    protected OrderedRealmCollection<T> adapterData;
    private final boolean autoUpdate;
    private boolean attached;
    /**
     * Any change redraws the whole list here; the library's adapter reports inserted, removed and
     * changed item ranges instead.
     */
    private final RealmChangeListener<RealmResults<T>> listener = results -> notifyDataSetChanged();

    /**
     * updateOnModification is ignored here, while in the library it decides whether changes to
     * existing rows notify item changes.
     */
    public RealmRecyclerViewAdapter(@Nullable OrderedRealmCollection<T> data, boolean autoUpdate,
                                    boolean updateOnModification) {
        this.adapterData = data;
        this.autoUpdate = autoUpdate;
    }

    @Override
    public void onAttachedToRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onAttachedToRecyclerView(recyclerView);
        attached = true;
        listen(adapterData, true);
    }

    @Override
    public void onDetachedFromRecyclerView(@NonNull RecyclerView recyclerView) {
        super.onDetachedFromRecyclerView(recyclerView);
        attached = false;
        listen(adapterData, false);
    }

    private void listen(OrderedRealmCollection<T> data, boolean on) {
        if (!autoUpdate || !(data instanceof RealmResults)) return;
        if (on) ((RealmResults<T>) data).addChangeListener(listener);
        else ((RealmResults<T>) data).removeChangeListener(listener);
    }

    @Override
    public int getItemCount() {
        return isDataValid() ? adapterData.size() : 0;
    }

    @Nullable
    public T getItem(int index) {
        return isDataValid() && index >= 0 && index < adapterData.size() ? adapterData.get(index) : null;
    }

    public void updateData(@Nullable OrderedRealmCollection<T> data) {
        if (attached) listen(adapterData, false);
        adapterData = data;
        if (attached) listen(adapterData, true);
        notifyDataSetChanged();
    }

    protected boolean isDataValid() {
        return adapterData != null && adapterData.isValid();
    }
}
