/*
 * Creates a new quick phrase, or edits or deletes an existing one. The TYPE extra chooses the
 * mode: 1 means edit, and any other value means create. start passes only the type, while open
 * also passes the ID and NAME that edit mode needs for prefilling and for the edit and delete
 * calls. Any emission from addQuickMsgLiveData reopens QuickWordsArtActivity and finishes this
 * screen, and the back button does the same.
 */
package com.lorlara.fallinlove.ui.mine

import android.content.Context
import android.content.Intent
import android.text.Editable
import android.text.TextUtils
import android.text.TextWatcher
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.activity.viewModels
import com.lorlara.common.base.ViewModelActivity
import com.lorlara.common.extension.px
import com.lorlara.common.extension.singleTop
import com.lorlara.fallinlove.R
import com.lorlara.fallinlove.vm.MineViewModel

class AddQuickWordsActivity : ViewModelActivity<MineViewModel>(R.layout.activity_add_quick_words) {

    companion object {
        private const val TYPE = "type"
        private const val ID = "id"

        //修改对应的内容
        private const val NAME = "name"

        /**
         * 0：添加快捷语，
         * 1：编辑进入
         */
        fun start(context: Context, type: Int) {
            context.apply {
                startActivity(Intent(this, AddQuickWordsActivity::class.java).putExtra(TYPE, type).singleTop())
            }
        }

        /**
         * Use this for edit mode. Calling start with type 1 leaves ID null, so both delete and
         * confirm then do nothing.
         */
        fun open(context: Context, type: Int, id: String, name: String) {
            context.apply {
                startActivity(Intent(this, AddQuickWordsActivity::class.java).putExtra(TYPE, type).putExtra(ID, id).putExtra(NAME, name).singleTop())
            }
        }
    }

    override val viewModel: Lazy<MineViewModel> = viewModels()

    override fun initUI() {
        //1：编辑，
        if (intent.getIntExtra(TYPE, 0) == 1) {
            findViewById<TextView>(R.id.tvDelete).visibility = View.VISIBLE
            (findViewById<TextView>(R.id.tvConfirm).layoutParams as ViewGroup.MarginLayoutParams).bottomMargin = 43.px()
            findViewById<EditText>(R.id.etWords).setText(intent.getStringExtra(NAME))
        }

        // The watcher is added after setText, so a prefilled name does not update the counter
        // until the first edit.
        findViewById<EditText>(R.id.etWords).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
            }

            override fun afterTextChanged(s: Editable?) {
                // This shows the current length over 15, for example "4/15" after four characters;
                // nothing here stops input beyond 15.
                findViewById<TextView>(R.id.tvWordsSize).text = "${s.toString().length}/15"
            }
        })

        findViewById<TextView>(R.id.tvDelete).setOnClickListener {
            intent.getStringExtra(ID)?.let {
                viewModel.value.quickMsgDel(it)
            }
        }

        findViewById<TextView>(R.id.tvConfirm).setOnClickListener {
            //内容不能为空
            if (TextUtils.isEmpty(findViewById<EditText>(R.id.etWords).text)) {
                showMessage("内容不能为空")
                return@setOnClickListener
            }

            if (intent.getIntExtra(TYPE, 0) == 1) {
                //点编辑进来
                intent.getStringExtra(ID)?.let {
                    viewModel.value.quickMsgEdit(findViewById<EditText>(R.id.etWords).text.toString(), it)
                }
            } else {
                // Create mode sends only the text; the server response comes back through
                // addQuickMsgLiveData.
                viewModel.value.quickMsgCreate(findViewById<EditText>(R.id.etWords).text.toString())
            }
        }

    }

    override fun initViewModel() {
        super.initViewModel()
        // Navigation ignores the emitted value, so any emission counts as success.
        viewModel.value.addQuickMsgLiveData.observe(this, {
            startActivity(Intent(this, QuickWordsArtActivity::class.java).singleTop())
            finish()
        })
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // After the default back handling, the list screen is started again rather than simply
        // resumed from the back stack.
        startActivity(Intent(this, QuickWordsArtActivity::class.java).singleTop())
        finish()
    }
}
