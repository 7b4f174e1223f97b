/*
 * Binds one stock quote message: name, code in parentheses, price and change amount to two
 * decimals, change rate with a percent sign, and time. Tapping the row opens the stock's URL in
 * WebActivity.
 */
package com.pelledor.alade.view.adapter;

import android.view.View;
import android.widget.TextView;

import com.pelledor.alade.R;
import com.pelledor.alade.activity.WebActivity;
import com.pelledor.alade.model.Msg;
import com.pelledor.alade.model.Stock;
import com.pelledor.alade.util.StringUtil;

public class StockViewHolder extends MessageHolder {

    private TextView nameView;
    private TextView codeView;
    private TextView currentPriceView;
    private TextView changeAmountView;
    private TextView changeRateView;
    private TextView timeView;

    public StockViewHolder(View itemView) {
        super(itemView);

        nameView = itemView.findViewById(R.id.name);
        codeView = itemView.findViewById(R.id.code);
        currentPriceView = itemView.findViewById(R.id.current_price);
        changeAmountView = itemView.findViewById(R.id.change_amount);
        changeRateView = itemView.findViewById(R.id.change_rate);
        timeView = itemView.findViewById(R.id.time);
    }

    @Override
    public void bind(Msg msg) {

        final Stock stock = msg.getStock();

        nameView.setText(stock.getName());
        // An empty code clears the text so a recycled view does not keep the previous code.
        if (StringUtil.isEmpty(stock.getCode())) {
            codeView.setText("");
        } else {
            codeView.setText("(" + stock.getCode() + ")");
        }
        currentPriceView.setText(StringUtil.formatDecimal(stock.getCurrentPrice(), 2));
        changeAmountView.setText(StringUtil.formatDecimal(stock.getChangeAmount(), 2));
        changeRateView.setText(StringUtil.formatDecimal(stock.getChangeRate(), 2) + "%");
        timeView.setText(stock.getTime());

        // Replaced on every bind; it captures the stock of the message being bound.
        itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                WebActivity.start(itemView.getContext(), stock.getUrl(), true);
            }
        });
    }
}
