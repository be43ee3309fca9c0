/*
 * Shows a one-button dialog whose title, body and button labels arrive as fragment arguments.
 * newInstance packs string resource ids, plus an optional literal body, into a Bundle. onCreate
 * turns the ids into strings, and onCreateView inflates the dialog layout and fills its three
 * views. The body uses the resource text when its id is non-zero and the literal string otherwise.
 */
package com.gallevan.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.gallevan.R;

public class CustomDialogFragment extends DialogFragment {

    Activity activity;
    TextView titleTextView, contentTextView;
    Button button;

    int layout;
    String  titleText,
            contentText,
            buttonText,
            contentStringText;

    /**
     * text may be 0 to mean no resource, in which case stringText supplies the body. title and
     * button must be valid string ids, because onCreate resolves them without a check.
     */
    public static CustomDialogFragment newInstance(int title, Integer text, String stringText, int button ){
        CustomDialogFragment fragment = new CustomDialogFragment();

        Bundle args = new Bundle();
        args.putInt("titleText",title);
        args.putInt("contentText",text);
        args.putString("contentStringText",stringText);
        args.putInt("buttonText",button);

        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments all texts stay null, and the three views are later given null text,
        // which shows as empty.
        if (getArguments() != null){
            titleText = getString(getArguments().getInt("titleText"));
            int resText = getArguments().getInt("contentText");
            // Zero means no resource. For example, newInstance(t, 0, "Saved", b) leaves
            // contentText null, so onCreateView shows "Saved".
            contentText = resText == 0? null:getString(resText);
            contentStringText = getArguments().getString("contentStringText");
            buttonText = getString(getArguments().getInt("buttonText"));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if (context instanceof Activity){
            this.activity = (Activity) context;
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.dialog,container,false);
        titleTextView = (TextView) view.findViewById(R.id.titulo);
        contentTextView = (TextView) view.findViewById(R.id.texto);
        button = (Button) view.findViewById(R.id.boton);

        titleTextView.setText(titleText);
        contentTextView.setText(contentText != null? contentText:contentStringText);
        button.setText(buttonText);

        return view;
    }
}
