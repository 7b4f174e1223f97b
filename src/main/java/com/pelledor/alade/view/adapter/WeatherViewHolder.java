/*
 * Fills one weather card in a message list from the message's Weather object, showing temperature,
 * description text, a matching icon, city and date. A tap anywhere on the card opens the weather's
 * URL in WebActivity.
 */
package com.pelledor.alade.view.adapter;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelledor.alade.AppConfig;
import com.pelledor.alade.R;
import com.pelledor.alade.activity.WebActivity;
import com.pelledor.alade.model.Msg;
import com.pelledor.alade.model.Weather;

public class WeatherViewHolder extends MessageHolder {

	private LinearLayout rootLayout;
	private TextView temperatureView;
	private TextView weatherView;
	private ImageView iconView;
	private TextView cityView;
	private TextView dateView;

	/**
	 * The item view itself must be a LinearLayout, because it is cast here and later takes the
	 * card's click listener.
	 */
	public WeatherViewHolder(View itemView) {
		super(itemView);
		rootLayout = (LinearLayout) itemView;
		temperatureView = itemView.findViewById(R.id.temperature);
		weatherView = itemView.findViewById(R.id.weather);
		iconView = itemView.findViewById(R.id.weather_icon);
		cityView = itemView.findViewById(R.id.city);
		dateView = itemView.findViewById(R.id.date);
	}

	@Override
	public void bind(final Msg data) {
		final Weather weather = data.getWeather();
		temperatureView.setText(weather.getTemperature());
		String text = weather.getWeather();
		weatherView.setText(text);
		// the icon is looked up by the part before the first '转'
		String mapKey = (text + "转").split("转", -1)[0];
		// A key missing from AppConfig.weatherIconMap gives null, so 0 is passed and the view is
		// left without an image. "A转B" looks up "A". A null text looks up "null", because
		// concatenation turns null into that word.
		Integer iconRes = AppConfig.weatherIconMap.get(mapKey);
		iconView.setImageResource(iconRes != null ? iconRes : 0);
		String city = weather.getCity();
		cityView.setText(city);
		dateView.setText(weather.getDate());

		rootLayout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WebActivity.start(itemView.getContext(), weather.getUrl(), true);
			}
		});

	}

}
