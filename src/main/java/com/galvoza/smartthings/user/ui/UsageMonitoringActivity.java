/*
 * Shows a horizontal stacked-bar chart of four fixed values, with a period picker, a model picker
 * and an energy unit price field. Choosing a picker entry or editing the price changes no data; it
 * only updates the picker's label and index and calls refreshChart, which hides the chart behind a
 * progress bar and shows it again. Both pickers use one dialog builder, which tells them apart by
 * the maximum index: 3 means the period list.
 */
package com.galvoza.smartthings.user.ui;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import chartcomponents.ChartAxis;
import chartdata.BarChartData;
import chartdata.BarPoint;
import chartdata.BarSeries;

import com.github.mikephil.charting.charts.HorizontalBarChart;
import com.rrkabel.smart.R;

import java.util.ArrayList;

public class UsageMonitoringActivity extends AppCompatActivity {

    /**
     * Raw list of BarPoint entries that populateBarEntries rebuilds and BarSeries consumes.
     */
    private ArrayList barEntries;

    private int barValueFive = 117, barValueFour = 251, barValueTwo = 760, barValueOne = 1632;
    private TextView dateText;
    private TextView modelText;
    private ProgressBar progressBar;
    private EditText unitPriceInput;
    private RelativeLayout labelsLayout;
    private HorizontalBarChart chart;

    /**
     * One-element arrays keep the selected period and model index so the dialog's listener can
     * write them; each dialog opens on the stored selection.
     */
    final int[] periodIndex = {0};
    final int[] modelIndex = {0};
    /**
     * Eight entries, so the maximum index is 7. showPickerDialog treats maximum 3 as the period
     * list, so periodNames must stay the only list with four entries.
     */
    String[] modelNames = {"All Models",
            "xyz 11-b",
            "abc 22-c",
            "qwer 33-d",
            "pqrs 44-e",
            "www 55-f",
            "wsad 66-z",
            "mnop 77-x"
    };
    String[] periodNames = {"Current Year",
            "Last Year",
            "Current Month",
            "Last Month"
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_usage_monitoring);

        ((ImageView) findViewById(R.id.fragment_dash_actionBar_relativeLayout)).setOnClickListener(this::onBackClicked);
        dateText = findViewById(R.id.pickDateForDuration);
        modelText = findViewById(R.id.pickModel);
        progressBar = findViewById(R.id.graphProgress);
        unitPriceInput = findViewById(R.id.energyUnitPriceInput);
        labelsLayout = findViewById(R.id.graphLabelsLayout);

        dateText.setOnClickListener(this::onPeriodClicked);
        modelText.setOnClickListener(this::onModelClicked);

        // Every edit calls refreshChart, so each keystroke hides the chart again and, on API 28+,
        // posts another delayed restore.
        unitPriceInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                refreshChart();
            }
        });


        chart = findViewById(R.id.fanDeviceComparisonChart);

        // adding data to bar chart
        populateBarEntries(barValueFive, barValueFour, barValueTwo, barValueOne);


        // Stack labels and the gray and red colors apply to the series' stack entries in order.
        String[] fanNames = {"BLDC Fan", "Induction Fan"};

        BarSeries dataSet = new BarSeries(barEntries, "");
        BarChartData data = new BarChartData(dataSet);

        chart.setData(data);
        chart.getLegend().setEnabled(false);
        dataSet.setColors(Color.GRAY, Color.RED);
        dataSet.setStackLabels(fanNames);
        dataSet.setValueTextColor(Color.BLACK);

        dataSet.setValueTextSize(16f);

        chart.getDescription().setEnabled(false);

        chart.getXAxis().setDrawGridLines(false);
        chart.getAxisLeft().setDrawGridLines(false);
        // Grid lines, axis lines and labels are turned off on all three axes, so only the bars and
        // their value text show.
        ChartAxis xAxis = chart.getXAxis();
        xAxis.setDrawGridLines(false);
        xAxis.setDrawAxisLine(false);
        xAxis.setDrawLabels(false);
        ChartAxis axisLeft = chart.getAxisLeft();
        ChartAxis axisRight = chart.getAxisRight();
        axisLeft.setDrawGridLines(false);
        axisLeft.setDrawAxisLine(false);
        axisLeft.setDrawLabels(false);

        axisRight.setDrawGridLines(false);
        axisRight.setDrawAxisLine(false);
        axisRight.setDrawLabels(false);

    }

    private void refreshChart() {
        // The chart and labels are hidden behind the progress bar and shown again 2000 ms later on
        // API 28 and above, at once below it. Each call on API 28 and above posts its own delayed
        // restore.
        progressBar.setVisibility(View.VISIBLE);
        chart.setVisibility(View.GONE);
        labelsLayout.setVisibility(View.GONE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            // The Handler binds to the current thread's looper, which is the main thread here
            // because this runs from UI callbacks.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    progressBar.setVisibility(View.GONE);
                    chart.setVisibility(View.VISIBLE);
                    labelsLayout.setVisibility(View.VISIBLE);
                }
            }, 2000);
        } else {
            progressBar.setVisibility(View.GONE);
            chart.setVisibility(View.VISIBLE);
            labelsLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Parameters are placed in reverse order at x positions 1, 2, 4 and 5, leaving a gap at 3.
     * Example: the call (117, 251, 760, 1632) puts 1632 at x=1, 760 at x=2, 251 at x=4 and 117 at
     * x=5.
     */
    private void populateBarEntries(int one, int two, int three, int four) {
        barEntries = new ArrayList<>();
        barEntries.add(new BarPoint(1f, four));
        barEntries.add(new BarPoint(2f, three));
        barEntries.add(new BarPoint(4f, two));
        barEntries.add(new BarPoint(5f, one));
    }

    private void onBackClicked(View view) {
        super.onBackPressed();
    }

    private void onPeriodClicked(View view) {
        showPickerDialog(0, periodNames.length - 1);
    }


    private void onModelClicked(View view) {
        showPickerDialog(0, modelNames.length - 1);

    }

    /**
     * Builds a wheel picker over indexes minValue to maxValue with the matching names shown as
     * labels.
     */
    private void showPickerDialog(int minValue, final int maxValue) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        @SuppressLint("InflateParams") View dialogView = inflater.inflate(R.layout.dialog_picker, null);
        builder.setView(dialogView);

        final NumberPicker picker = dialogView.findViewById(R.id.picker);
        picker.setMinValue(minValue);
        picker.setMaxValue(maxValue);
        // maxValue 3 selects the period list; any other maximum selects the model list.
        if (maxValue == 3) {
            picker.setDisplayedValues(periodNames);
            picker.setValue(periodIndex[0]);
        } else {
            picker.setDisplayedValues(modelNames);
            picker.setValue(modelIndex[0]);
        }

        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if (maxValue == 3) {
                    // Confirming copies the picked name into the label, saves its index for the
                    // next opening, and refreshes the chart.
                    dateText.setText(periodNames[picker.getValue()]);
                    periodIndex[0] = picker.getValue();
                } else {
                    modelText.setText(modelNames[picker.getValue()]);
                    modelIndex[0] = picker.getValue();
                }
                refreshChart();
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            // Cancel only closes the dialog; the label and stored index stay unchanged.
            public void onClick(DialogInterface dialog, int id) {

            }
        });

        AlertDialog dialog = builder.create();

        dialog.show();
    }


}
