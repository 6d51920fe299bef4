/*
 * Feeds a list of BankModel rows to an adapter view, inflating banklistrow for each row and
 * loading the bank's icon by its IIN with Glide. Rows appended through addSectionHeaderItem are
 * remembered by position and reported as view type 1, though they use the same layout and binding
 * as every other row.
 */
package com.lannonex.merchantsdk;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;

import java.util.ArrayList;
import java.util.TreeSet;

public class CustomAlertAdapter extends BaseAdapter {

    Context context = null;
    ArrayList<BankModel> bankModels = null;
    private LayoutInflater inflater = null;
    private TreeSet<Integer> sectionHeaderPositions = new TreeSet<Integer>();

    public CustomAlertAdapter(Activity activity, ArrayList<BankModel> bankModels) {
        this.context = activity;
        this.inflater = activity.getLayoutInflater();
        this.bankModels = bankModels;
        // The inflater taken from the activity is replaced here by the system-service one, which
        // getView uses.
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Appends to the same list given to the constructor, so the caller's list grows too; the new
     * last index is recorded as a header before the refresh.
     */
    public void addSectionHeaderItem(BankModel bankModel) {
        bankModels.add(bankModel);
        sectionHeaderPositions.add(bankModels.size() - 1);
        notifyDataSetChanged();
    }

    public int getItemViewType(int position) {
        return this.sectionHeaderPositions.contains(position) ? 1 : 0;
    }

    @Override
    public int getCount() {
        return bankModels.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    /**
     * Must stay 2 to cover the types 0 and 1 from getItemViewType; the list widget keeps separate
     * recycled views per type.
     */
    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        int rowType = getItemViewType(position);
        BankModel bankModel = bankModels.get(position);
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(R.layout.banklistrow, null);
            holder.bankNameView = (TextView) convertView.findViewById(R.id.bank_Name);
            holder.bankIINView = (TextView) convertView.findViewById(R.id.bankIIN);
            holder.bankIconView = (ImageView) convertView.findViewById(R.id.bankiconId);
            System.out.println("Bank INN number=" + bankModel.getBankIINId() + "bank name=" + bankModel.getBankName());
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.bankNameView.setText(bankModel.getBankName());
        holder.bankIINView.setText(bankModel.getBankIINId());

        // The icon is fetched per IIN, shows the bank logo drawable until it loads, and its
        // downloaded data is cached on disk; a null IIN gives a path ending in null.png.
        Glide.with(context)
                .load("https://qa.merchantpay.example/images/bankicons/" + bankModel.getBankIINId() + ".png")
                .placeholder(R.drawable.banklogo)
                .diskCacheStrategy(DiskCacheStrategy.DATA)
                .into(holder.bankIconView);

        return convertView;
    }

    private static class ViewHolder {

        TextView bankNameView;
        TextView bankIINView;
        ImageView bankIconView;

    }
}
