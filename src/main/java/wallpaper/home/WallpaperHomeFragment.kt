/*
 * Builds the wallpaper home screen: a collapsing app bar over a tabbed ViewPager2 whose pages come
 * from categories loaded by a view model, plus a partner icon shown once its image URL arrives.
 * setupViews wires the click handlers, the background, the pager adapter and the tab mediator.
 * observeViewModels then routes load status and categories into the status view and the adapter,
 * and starts both loads. The categories observer uses homePagerAdapter, which is created in
 * setupViews, so setupViews must run first.
 */
package wallpaper.home

import action.ViewClickAction
import adapter.HomePagerAdapter
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.ViewGroup
import androidx.annotation.ColorInt
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.core.content.ContextCompat
import androidx.core.view.isVisible
import androidx.fragment.app.viewModels
import androidx.lifecycle.ViewModelProvider
import base.BaseFragment
import callback.BackPressCallback
import com.bumptech.glide.Glide
import com.google.android.material.tabs.TabLayoutMediator
import com.ikeyboard.theme.romantic.love.R
import com.ikeyboard.theme.romantic.love.databinding.FragmentWallpaperHomeBinding
import com.qisi.data.model.partner.AppLuckEntry
import com.qisi.ui.weiget.ScrollHiddenBehavior
import listener.ApplyClickListener
import listener.FragmentClickListener
import mediator.HomeTabConfigurationStrategy
import partner.PartnerViewModel
import status.LoadStatus
import tabs.TabSelectedStyleListener
import tabs.TabStyle
import ui.BackgroundUtils
import utils.ResourceUtils

class WallpaperHomeFragment : BaseFragment<FragmentWallpaperHomeBinding>() {
    companion object

    private val wallpaperViewModel: WallpaperViewModel by viewModels()
    /**
     * NewInstanceFactory builds the model through its public no-argument constructor, so
     * PartnerViewModel cannot take constructor parameters here.
     */
    private val partnerViewModel: PartnerViewModel by viewModels {
        ViewModelProvider.NewInstanceFactory()
    }

    private lateinit var homePagerAdapter: HomePagerAdapter

    private lateinit var tabLayoutMediator: TabLayoutMediator

    /**
     * Set in setupViews only when an activity is attached; otherwise it stays null, and the two
     * colors below stay 0.
     */
    var expandedDrawable: Drawable? = null

    @ColorInt
    var expandedColor: Int = 0

    @ColorInt
    var neonBgColor: Int = 0

    private val backPressCallback = BackPressCallback(this, 2)
    override fun inflateBinding(
        inflater: LayoutInflater,
        container: ViewGroup?
    ): FragmentWallpaperHomeBinding {
        // The parent is passed only for layout parameters; attachToParent is false because the
        // fragment manager attaches the returned view itself.
        return FragmentWallpaperHomeBinding.inflate(inflater, container, false)
    }

    override fun setupViews() {
        binding.appMore.setOnClickListener(ViewClickAction(this, 3))
        BackgroundUtils.setBackground(requireActivity(), binding.bgIV)
        // The offset listener is registered in the same block as the colors, so it is never added
        // without them being set.
        activity?.let {
            expandedDrawable = ContextCompat.getDrawable(it, R.drawable.bg_shape_home_tablayout_expanded)
            expandedColor = ContextCompat.getColor(it, R.color.bg_home_expanded_color)
            neonBgColor = ContextCompat.getColor(it, R.color.neon_bg_color)
            binding.appActionBar.addOnOffsetChangedListener(AppBarOffsetChangedListener(this))
        }
        homePagerAdapter = HomePagerAdapter(
            this,
            HomePageType.Templates,
        )
        binding.viewPager2.adapter = homePagerAdapter
        tabLayoutMediator = TabLayoutMediator(
            binding.tabLayout,
            binding.viewPager2,
            HomeTabConfigurationStrategy(this)
        )
        binding.tabLayout.addOnTabSelectedListener(
            TabSelectedStyleListener(binding.tabLayout, TabStyle.textColors())
        )
        // The adapter must already be set on viewPager2 before attach, or TabLayoutMediator throws
        // IllegalStateException.
        tabLayoutMediator.attach()

        Glide.with(requireActivity()).load(ResourceUtils.getWallpaper(resources)).into(binding.wallpaperIV)

        binding.applyTV.setOnClickListener(
            ApplyClickListener(
                this,
                4
            )
        )

    }

    override fun observeViewModels() {
        binding.categoryStatusView.setRetryListener {
            wallpaperViewModel.refreshCategories()
        }
        // Both indicators are cleared first, so any other status, including null, leaves them
        // hidden.
        wallpaperViewModel.categoryStatus.observe(viewLifecycleOwner) { status: LoadStatus? ->
            binding.categoryStatusView.setErrorVisible(false)
            binding.categoryStatusView.setLoadingVisible(false)
            when (status) {
                LoadStatus.Loading -> {
                    binding.categoryStatusView.setLoadingVisible(true)
                }

                LoadStatus.Error -> {
                    binding.categoryStatusView.setErrorVisible(true)
                }

                else -> {}
            }
        }
        // The mediator is already attached, so replacing the adapter items also rebuilds the tabs.
        wallpaperViewModel.categories.observe(viewLifecycleOwner) { categories ->
            homePagerAdapter.setItems(categories)
        }
        // Requested after both observers are registered, so the status view and adapter react to
        // this refresh.
        wallpaperViewModel.refreshCategories()
        // If creative or its src is null, the icon is left untouched and no click listener is set.
        partnerViewModel.partnerEntry.observe(viewLifecycleOwner) { appLuckEntry: AppLuckEntry ->
            appLuckEntry.creative?.src?.let { url ->
                Glide.with(this).load(url).into(binding.ivPartnerEntry)
                binding.ivPartnerEntry.isVisible = true
                binding.ivPartnerEntry.setOnClickListener(FragmentClickListener(this, 2))
                // Hide the partner entry icon while the content scrolls
                (binding.ivPartnerEntry.layoutParams as CoordinatorLayout.LayoutParams).let {
                    it.behavior = ScrollHiddenBehavior()
                    // Reassigning the same params object makes the view request layout, so the
                    // CoordinatorLayout picks up the new behavior.
                    binding.ivPartnerEntry.layoutParams = it
                }
            }
        }
        // Loaded after the observer is attached, so the icon updates when the entry arrives.
        partnerViewModel.loadPartnerEntry()
    }
}
