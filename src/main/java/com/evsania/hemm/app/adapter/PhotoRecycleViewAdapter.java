/*
 * Shows the photos attached to an application. Binding a row whose refKey and serverFilename are
 * both non-empty starts a server download through the "HEMMD010_GetApplyPhoto" action; rows
 * without them hide the image view. The ImageView's tag records which PhotoTO the holder shows,
 * and both download callbacks compare against it before they touch the view. Tapping a photo opens
 * ScaleImageViewActivity with the same two keys. Tapping delete sends "HEMMD010_DeleteApplyPhoto"
 * and, on a success reply, removes the photo from the list shared with the caller and redraws.
 * Every request carries REQUEST_TAG, and the delete error log uses it too.
 */
package com.evsania.hemm.app.adapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.evsania.hemm.app.Configuration;
import com.evsania.hemm.app.ControllerApplication;
import com.evsania.hemm.app.R;
import com.evsania.hemm.app.ScaleImageViewActivity;
import com.evsania.hemm.app.alert.GenericAlertDialog;
import com.evsania.hemm.app.request.GenericImageRequest;
import com.evsania.hemm.app.request.RequestController;
import com.evsania.hemm.app.request.SingletonRequestQueue;
import com.evsania.hemm.app.to.PhotoTO;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PhotoRecycleViewAdapter extends RecyclerView.Adapter<PhotoRecycleViewAdapter.ViewHolder> {
    private static final String REQUEST_TAG = PhotoRecycleViewAdapter.class.getSimpleName();
    private Context mContext;
    private List<PhotoTO> mPhotoTOList;

    public PhotoRecycleViewAdapter(Context context, List<PhotoTO> photoTOList) {
        mContext = context;
        mPhotoTOList = photoTOList;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.recycle_view_photo, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final PhotoTO photoTO = mPhotoTOList.get(position);
        // Marks the row the holder now shows, so a download started for an earlier row is not
        // shown in it.
        holder.mImgPhoto.setTag(photoTO);

        // Both keys must be non-null and non-empty. imgPhotoOnClick uses the same test, so only
        // photos that can be downloaded open in the full view.
        if (photoTO.getRefKey() != null && !"".equals(photoTO.getRefKey()) && photoTO.getServerFilename() != null && !"".equals(photoTO.getServerFilename())) {
            // "action" names the server operation, and "params" carries a JSON string with the
            // company code, refKey and serverFilename.
            Map<String, String> mParams = new HashMap<>();
            mParams.put("action", "HEMMD010_GetApplyPhoto");
            JSONObject jsonObject = new JSONObject();

            try {
                jsonObject.put("compCode", ControllerApplication.getInstance().getCompCode());
                jsonObject.put("refKey", photoTO.getRefKey());
                jsonObject.put("serverFilename", photoTO.getServerFilename());
                mParams.put("params", jsonObject.toString());

                // The last two arguments make the dialog determinate and not cancelable, so only
                // one of the two callbacks below closes it. Each qualifying bind opens its own
                // dialog; scrolling back to a row downloads it and shows a dialog again.
                final ProgressDialog loading =
                        ProgressDialog.show(mContext, mContext.getResources().getString(R.string.msg_downloading), mContext.getResources().getString(R.string.msg_please_wait), false, false);
                // Passes the configured photo width and height, CENTER_INSIDE scaling and RGB_565
                // pixels, which take two bytes each rather than four.
                GenericImageRequest mImageRequest = new GenericImageRequest(mContext,
                        new com.android.volley.Response.Listener<Bitmap>() {
                            @Override
                            public void onResponse(Bitmap response) {
                                // The dialog is dismissed before the tag check, so it closes even
                                // when the bitmap is thrown away.
                                loading.dismiss();
                                // This compares references, so the tag must be the very PhotoTO
                                // bound here, not merely an equal one.
                                if (holder.mImgPhoto.getTag() != photoTO) {
                                    return;
                                }

                                holder.mImgPhoto.setImageBitmap(response);

                                // Scale the view height so the bitmap keeps its aspect ratio at full width
                                final double viewWidthToBitmapWidthRatio = (double) holder.mImgPhoto.getWidth() / response.getWidth();
                                ViewGroup.LayoutParams layoutParams = holder.mImgPhoto.getLayoutParams();
                                layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
                                // For example, a view 1080 pixels wide showing a 540 by 360 bitmap
                                // gives a ratio of 2.0 and a height of 720.
                                layoutParams.height = (int) (response.getHeight() * viewWidthToBitmapWidthRatio);
                                holder.mImgPhoto.setLayoutParams(layoutParams);

                                holder.mImgPhoto.setVisibility(View.VISIBLE);
                            }
                        }, Configuration.PIXEL_PHOTO_APPLY_WIDTH, Configuration.PIXEL_PHOTO_APPLY_HEIGHT, ImageView.ScaleType.CENTER_INSIDE, Bitmap.Config.RGB_565,
                        new com.android.volley.Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                loading.dismiss();
                                if (holder.mImgPhoto.getTag() != photoTO) {
                                    return;
                                }
                                // A failed download shows the album icon rather than hiding the
                                // row.
                                holder.mImgPhoto.setImageResource(R.drawable.ic_photo_album);
                                holder.mImgPhoto.setVisibility(View.VISIBLE);
                            }
                        }, mParams, REQUEST_TAG);

                // Added to the app-wide queue. The callbacks run later, possibly after this holder
                // has been bound to another row.
                SingletonRequestQueue.getInstance(mContext).addToRequestQueue(mImageRequest);
            } catch (JSONException ex) {
                // A JSONException here can come only from building the request, so no request is
                // queued and no dialog is opened.
                new GenericAlertDialog().showAlert(mContext, mContext.getResources().getString(R.string.title_get_trns_dept), mContext.getResources().getString(R.string.msg_json_exception));
            }
        } else {
            // Clears the resource and any bitmap left by an earlier download, and GONE removes the
            // view's space from the row.
            holder.mImgPhoto.setImageResource(0);
            holder.mImgPhoto.setImageBitmap(null);
            holder.mImgPhoto.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        return mPhotoTOList.size();
    }

    /**
     * Redraws every row, which starts the downloads again for each visible row that qualifies.
     */
    public void updateView(List<PhotoTO> photoTOList) {
        mPhotoTOList = photoTOList;
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {
        private ImageView mImgPhoto;
        private ImageView mImgDelete;

        public ViewHolder(View photoRecycleView) {
            super(photoRecycleView);
            mImgPhoto = (ImageView) photoRecycleView.findViewById(R.id.img_photo);
            mImgPhoto.setOnClickListener(imgPhotoOnClick);
            mImgDelete = (ImageView) photoRecycleView.findViewById(R.id.img_delete);
            mImgDelete.setOnClickListener(btnDeleteOnClick);
        }

        /**
         * Field initializers run before the rest of the constructor body, so both listeners exist
         * by the time the constructor attaches them.
         */
        private View.OnClickListener imgPhotoOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The position is read at the tap, so the PhotoTO matches the row now shown.
                PhotoTO photoTO = mPhotoTOList.get(getAdapterPosition());

                if (photoTO.getRefKey() != null && !"".equals(photoTO.getRefKey()) && photoTO.getServerFilename() != null && !"".equals(photoTO.getServerFilename())) {
                    Intent intent = new Intent();
                    intent.setClass(mContext, ScaleImageViewActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putString("refKey", photoTO.getRefKey());
                    bundle.putString("serverFilename", photoTO.getServerFilename());
                    intent.putExtras(bundle);
                    mContext.startActivity(intent);
                }
            }
        };

        /**
         * The delete request is sent as soon as the icon is tapped, and the list changes only once
         * the server reply arrives.
         */
        private View.OnClickListener btnDeleteOnClick = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The photo and its identifiers are read before the request is sent. The server
                // call deletes by engNo, refKey and serverFilename together.
                final PhotoTO photoTO = mPhotoTOList.get(getAdapterPosition());
                final String engNo = photoTO.getEngNo();
                final String refKey = photoTO.getRefKey();
                final String serverFilename = photoTO.getServerFilename();

                Map<String, String> mParams = new HashMap<>();
                mParams.put("action", "HEMMD010_DeleteApplyPhoto");
                JSONObject jsonObject = new JSONObject();

                try {
                    jsonObject.put("compCode", ControllerApplication.getInstance().getCompCode());
                    jsonObject.put("engNo", engNo);
                    jsonObject.put("refKey", refKey);
                    jsonObject.put("serverFilename", serverFilename);
                    mParams.put("params", jsonObject.toString());

                    // The reply must be JSON with a boolean "success"; when that is false, "msg"
                    // holds the server's reason, which is added to the alert.
                    RequestController.getmInstance().makeStringRequest(mContext,
                            new com.android.volley.Response.Listener<String>() {
                                @Override
                                public void onResponse(String response) {
                                    try {
                                        JSONObject jsonObject = new JSONObject(response);
                                        // A reply without "success", or one that is not JSON,
                                        // throws JSONException and shows the JSON error alert
                                        // below.
                                        if (jsonObject.getBoolean("success")) {
                                            // The photo read at the tap is removed from the
                                            // shared list, wherever it is now. updateView then
                                            // redraws the whole list.
                                            mPhotoTOList.remove(photoTO);
                                            // The same list object is passed back, so this only
                                            // triggers a full redraw.
                                            updateView(mPhotoTOList);
                                        } else {
                                            new GenericAlertDialog().showAlert(mContext, mContext.getResources().getString(R.string.title_approve_engineering_application), mContext.getResources().getString(R.string.msg_approve_engineering_application_failed) + " " + jsonObject.getString("msg"));
                                        }
                                    } catch (JSONException ex) {
                                        new GenericAlertDialog().showAlert(mContext, mContext.getResources().getString(R.string.title_approve_engineering_application), mContext.getResources().getString(R.string.msg_json_exception));
                                    }
                                }
                            },
                            new com.android.volley.Response.ErrorListener() {
                                @Override
                                public void onErrorResponse(VolleyError error) {
                                    // Logged under REQUEST_TAG before the alert shows the error
                                    // message to the user.
                                    Log.e(REQUEST_TAG, error.getMessage(), error);
                                    new GenericAlertDialog().showAlert(mContext, mContext.getResources().getString(R.string.title_approve_engineering_application), mContext.getResources().getString(R.string.msg_response_error) + error.getMessage());
                                }
                            }, mParams, REQUEST_TAG);
                } catch (JSONException ex) {
                    new GenericAlertDialog().showAlert(mContext, mContext.getResources().getString(R.string.title_approve_engineering_application), mContext.getString(R.string.msg_json_exception));
                }
            }
        };
    }
}
