/*
 * Serves a RecyclerView entirely from one Question, which supplies the row count, view types,
 * holder creation and binding.
 */
package com.calvirio.surveys

import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView

class SurveyQuestionDisplayAdapter(
    private var question: Question
) : RecyclerView.Adapter<ViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder = question.createViewHolderForType(parent, viewType)
    override fun onBindViewHolder(holder: ViewHolder, position: Int) = question.bindViewHolder(holder, position)
    /**
     * RecyclerView passes the type returned here back as viewType when it creates holders.
     */
    override fun getItemViewType(position: Int) = question.getItemViewType(position)
    override fun getItemCount(): Int = question.itemCount
}
